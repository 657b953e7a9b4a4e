/*
 * Sends purchases and price queries to the GoogleBillingManager singleton, but only when it
 * reports itself available. pay checks the network, then the login state, then billing
 * availability, and reports a numeric code to the listener at the first check that fails. The
 * price getters return an empty string instead of failing. Activity results are passed straight to
 * the billing manager.
 */
package com.lanlalix.sdk;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanlalix.sdk.i.IPayListener;
import com.lanlalix.sdk.module.billing.GoogleBillingManager;
import com.lanlalix.sdk.module.billing.IBillingListener;
import com.lanlalix.sdk.module.billing.Sku;
import com.lanlalix.sdk.util.DeviceUtil;
import com.orhanobut.logger.Logger;

import java.util.Map;

public class Pay {
    private static Pay m_instance = null;

    public static final String PAY_TYPE_UNKNOWN = "Pay_Unknown";
    public static final String PAY_TYPE_GOOGLEPLAY = "Pay_GoogleBilling";
    public static final String PAY_TYPE_WEIXI = "Pay_WeiXin";

    public static synchronized Pay getInstance() {
        if(m_instance == null) {
            synchronized (Pay.class) {
                if(m_instance == null) {
                    m_instance = new Pay();
                }
            }
        }
        return m_instance;
    }

    private Pay() {

    }

    /**
     * Passes the key, SKU map and debug flag through unchanged; what isAvailable later reports to
     * the getters and to pay depends on the billing manager after this call.
     */
    public void init(Context context, String publicKey, Map<String, Sku.SkuS> skuS, boolean isDebug) {
        GoogleBillingManager.getInstance().init(context, publicKey, skuS, isDebug);
    }

    /**
     * An empty string stands for "unknown", so callers cannot tell an unavailable billing service
     * from a missing price.
     */
    public String getPrice(String skuId) {
        if (GoogleBillingManager.getInstance().isAvailable()) {
            return GoogleBillingManager.getInstance().getPrice(skuId);
        }
        return "";
    }

    public String getPriceFloat(String skuId) {
        if (GoogleBillingManager.getInstance().isAvailable()) {
            return GoogleBillingManager.getInstance().getPriceFloat(skuId);
        }
        return "";
    }

    public String getCurrencyCode(String skuId) {
        if (GoogleBillingManager.getInstance().isAvailable()) {
            return GoogleBillingManager.getInstance().getCurrencyCode(skuId);
        }
        return "";
    }

    /**
     * Checks run in order, so a player who is offline gets 3 even when not logged in; 18 means not
     * logged in. Success and failure codes from billing are forwarded unchanged.
     */
    public void pay(Context context, final String itemId, final String itemName, String extraData, final IPayListener cb) {
        // Check Network
        if (!DeviceUtil.isNetworkAvailable(context)) {
            cb.onFaild(3);
            return;
        }

        if (!Account.getInstance().isLogin()) {
            cb.onFaild(18);
            return;
        }

        if (GoogleBillingManager.getInstance().isAvailable()) {
            GoogleBillingManager.getInstance().pay(context, itemId, itemName, extraData, new IBillingListener() {
                @Override
                public void onSuccess() {
                    cb.onSuccess();
                }

                @Override
                public void onFaild(int error) {
                    cb.onFaild(error);
                }
            });
        } else {
            // When billing is unavailable, this separates two cases: 15 when Play services report
            // SUCCESS, so the fault lies with the billing manager, and 13 when Play services are
            // missing or unusable.
            boolean availableGP = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS);
            if (availableGP) {
                cb.onFaild(15);
                Logger.e("GoogleBilling Manager Is Not Available,And PlayService Available.");
            } else {
                cb.onFaild(13);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleBillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
