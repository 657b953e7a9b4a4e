/*
 * The buy screen finishes at once and never shows a dialog, whereas Google Play shows the item and
 * its price and charges the user before it answers.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for Google Play's buy screen (billing is not rebuilt), started through the BUY_INTENT
 * of InAppBillingService. Unpaid (the default) it finishes cancelled, as when the user backs out.
 * Paid, it records the purchase as owned and returns its JSON with a signature made with the
 * private half of InAppBillingService.KEY_PAIR.
 */
public class BuyActivity extends Activity {
    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "developerPayload";

    private static final int USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (!InAppBillingService.paid) {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        }
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        String sku = getIntent().getStringExtra(EXTRA_SKU);
        JSONObject purchase = new JSONObject(true);
        purchase.put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18));
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", getIntent().getStringExtra(EXTRA_PAYLOAD));
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        String data = purchase.toJSONString();
        String signature = sign(data);
        synchronized (InAppBillingService.owned) {
            InAppBillingService.ownedBy(packageName).put(sku, new String[]{data, signature});
        }
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        setResult(RESULT_OK, result);
        finish();
    }

    private static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            // The key pair is made fresh in each process, unlike Google Play, which signs with the
            // app's own key whose public half the developer console gives.
            signer.initSign(InAppBillingService.KEY_PAIR.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
