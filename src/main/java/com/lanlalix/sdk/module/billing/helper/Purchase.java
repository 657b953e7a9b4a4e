/*
 * Parses one purchase from the service's JSON and keeps the JSON text and its signature as
 * received, for Security.verifyPurchase. optString turns a missing field into an empty string, so
 * the getters return empty text rather than null. Text that is not a JSON object throws
 * JSONException.
 */
package com.lanlalix.sdk.module.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Kept verbatim because the signature covers these exact characters, and text rebuilt from
        // the parsed object could differ.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Package-private: consumeAsync sends this token to the service.
     */
    String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
