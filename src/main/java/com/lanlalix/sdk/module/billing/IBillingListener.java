package com.lanlalix.sdk.module.billing;

/**
 * Result of one Google Play payment: success once the purchase is consumed, else a failure code.
 */
public interface IBillingListener {
    void onSuccess();
    void onFaild(int error);
}
