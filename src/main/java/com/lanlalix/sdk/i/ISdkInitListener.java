/*
 * SDK initialization callback: success, an error code, or a request to show the policy.
 */
package com.lanlalix.sdk.i;

public interface ISdkInitListener {
    void onSuccess();
    void onError(int code);
    void onRequestPolicy();
}
