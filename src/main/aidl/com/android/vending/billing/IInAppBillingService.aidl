package com.android.vending.billing;

import android.os.Bundle;

/**
 * Binder interface of Google Play's in-app billing service, version 3. Every call names the API
 * version, the calling package and the item type ("inapp"); results carry RESPONSE_CODE, where 0
 * is OK and 7 means the item is already owned.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON string per sku. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** The answer holds BUY_INTENT, a PendingIntent that opens the buy screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload);

    /** The answer holds INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
