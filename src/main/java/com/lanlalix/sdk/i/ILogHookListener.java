/*
 * Hook callbacks invoked after a purchase, with amount, currency and product id, and after
 * sign-up.
 */
package com.lanlalix.sdk.i;

public interface ILogHookListener {
    void afterPurchase(String amount, String currency, String prodId);
    void afterSignUp();
}
