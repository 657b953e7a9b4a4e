package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service, version 3 (billing is not rebuilt; this lets
 * the project's code run). It sells the skus of its own catalogue (the "store" part of
 * example/sdkhost/skus.json), keeps what the user owns until it is consumed, and starts a buy
 * screen (BuyActivity) that answers unpaid unless a test sets {@link #paid}. Purchases are signed
 * with the private half of {@link #KEY_PAIR}, whose public half the SDK backend stand-in sends.
 */
public class InAppBillingService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    public static final KeyPair KEY_PAIR = newKeyPair();

    /** False: the buy screen cancels. Only code among the tests sets it. */
    public static volatile boolean paid = false;

    /** Owned, unconsumed purchases: package -> sku -> {purchase JSON, signature}. */
    public static final Map<String, Map<String, String[]>> owned = new HashMap<>();

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject catalogue() {
        try {
            // The skus, prices and titles come from a resource in the app that is read again on
            // each call, unlike Google Play, which serves the items entered in the developer
            // console.
            JSONObject data = JSON.parseObject(InAppBillingService.class.getResourceAsStream("/example/sdkhost/skus.json"), JSONObject.class);
            return data.getJSONObject("store");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String[]> ownedBy(String packageName) {
        if (!owned.containsKey(packageName)) {
            owned.put(packageName, new HashMap<String, String[]>());
        }
        return owned.get(packageName);
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only version 3 and "inapp" are supported here, while Google Play also answers OK for
            // "subs" and for later API versions.
            return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            JSONObject catalogue = catalogue();
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject item = catalogue.getJSONObject(sku);
                if (item != null) {
                    item.put("productId", sku);
                    item.put("type", type);
                    details.add(item.toJSONString());
                }
            }
            Bundle answer = response(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!catalogue().containsKey(sku)) {
                return response(ITEM_UNAVAILABLE);
            }
            // Owned purchases live only in this process's memory and are lost when it ends, unlike
            // Google Play, which keeps them on its servers.
            synchronized (owned) {
                if (ownedBy(packageName).containsKey(sku)) {
                    return response(ITEM_ALREADY_OWNED);
                }
            }
            Intent buy = new Intent(InAppBillingService.this, BuyActivity.class);
            buy.putExtra(BuyActivity.EXTRA_PACKAGE, packageName);
            buy.putExtra(BuyActivity.EXTRA_SKU, sku);
            buy.putExtra(BuyActivity.EXTRA_PAYLOAD, developerPayload);
            Bundle answer = response(OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (Map.Entry<String, String[]> e : ownedBy(packageName).entrySet()) {
                    skus.add(e.getKey());
                    data.add(e.getValue()[0]);
                    signatures.add(e.getValue()[1]);
                }
            }
            Bundle answer = response(OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                for (Map.Entry<String, String[]> e : ownedBy(packageName).entrySet()) {
                    if (purchaseToken.equals(JSON.parseObject(e.getValue()[0]).getString("purchaseToken"))) {
                        ownedBy(packageName).remove(e.getKey());
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
