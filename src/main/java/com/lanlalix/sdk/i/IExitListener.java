/*
 * Callback for an exit prompt that either completes or is cancelled.
 */
package com.lanlalix.sdk.i;

public interface IExitListener {
    void onSuccess();
    void onCancel();
}
