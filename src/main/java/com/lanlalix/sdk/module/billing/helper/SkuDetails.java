/*
 * Reads one entry of the store's DETAILS_LIST. Missing fields give empty text or 0 instead of an
 * exception.
 */
package com.lanlalix.sdk.module.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one sku: its price text, price in micros and currency.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Millionths of the currency unit, so 1990000 micros is 1.99. The price field holds the
        // store's formatted text instead.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
