package com.lanlalix.sdk.i;

/**
 * Pay result: success, or the failure code of the step that stopped the payment.
 */
public interface IPayListener {
    void onSuccess();
    void onFaild(int code);
}
