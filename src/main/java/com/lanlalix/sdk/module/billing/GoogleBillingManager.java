/*
 * Wraps IabHelper to set up in-app billing, load store prices for server-defined SKUs and run
 * purchases to completion. init maps server SKU entries to store SKU ids, fills mSkuFromClients
 * from the store, queries owned purchases and starts a one-second loop on the main looper. pay
 * checks readiness, gets an order number from GenOrder and launches the purchase flow with it as
 * payload. Each finished purchase, from the flow or from the inventory query, enters mPurchases,
 * and the loop moves it from server verification to consumption before onSuccess removes it and
 * notifies the caller. Only one pay runs at a time, and any unconsumed purchase blocks new ones.
 */
package com.lanlalix.sdk.module.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.module.billing.helper.IabHelper;
import com.lanlalix.sdk.module.billing.helper.IabResult;
import com.lanlalix.sdk.module.billing.helper.Inventory;
import com.lanlalix.sdk.module.billing.helper.Purchase;
import com.lanlalix.sdk.module.billing.helper.SkuDetails;
import com.lanlalix.sdk.module.billing.util.GenOrder;
import com.lanlalix.sdk.module.billing.util.SendToServer;
import com.lanlalix.sdk.module.loading.SpotsDialog;
import com.lanlalix.sdk.util.Config;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleBillingManager {

    /**
     * Created on the first getInstance call and reused afterwards, so every field below is shared
     * by all callers.
     */
    private static GoogleBillingManager m_instance;

    public static synchronized GoogleBillingManager getInstance() {
        if (m_instance == null) {
            synchronized (GoogleBillingManager.class) {
                if (m_instance == null) {
                    m_instance = new GoogleBillingManager();
                }
            }
        }
        return m_instance;
    }

    private Context mContext;
    private String mPublicKey;
    /**
     * Keyed by server SKU sid; each value gives the store SKU id plus a default price and currency
     * code.
     */
    private Map<String, Sku.SkuS> mSkuFromServers;
    /**
     * Keyed by store SKU id and filled from the store after setup succeeds; the price getters fall
     * back to server defaults when an entry is missing.
     */
    private final Map<String, SkuDetails> mSkuFromClients = new HashMap<>();
    private IabHelper mHelper;
    /**
     * Becomes true only after a successful inventory query and is never reset; until then pay
     * fails with 14.
     */
    private boolean isQueryComplete = false;
    /**
     * Keyed by store order id; each entry walks through the MPurchase states, and any entry at all
     * makes pay fail with 14.
     */
    private final Map<String, MPurchase> mPurchases = new HashMap<>();

    /**
     * Set only when setup succeeds; together with a non-null mHelper it decides isAvailable.
     */
    private boolean mInitSuccess = false;
    private SpotsDialog mDialog = null;

    private GoogleBillingManager() {

    }

    /**
     * Can be called again: with a working helper it only re-queries inventory, otherwise it builds
     * a new helper and runs setup.
     */
    public void init(Context context, String base64EncodedPublicKey, Map<String, Sku.SkuS> skus,
                     boolean enableDebugLog) {
        mContext = context;
        mPublicKey = base64EncodedPublicKey;
        mSkuFromServers = skus;

        // Removes duplicate store ids, so two sids both mapped to "gem10" produce a one-entry list
        // ["gem10"].
        final List<String> skuList = new ArrayList<>();
        Iterator<Sku.SkuS> it = skus.values().iterator();
        while (it.hasNext()) {
            Sku.SkuS skuS = it.next();
            if (!skuList.contains(skuS.getSkuId())) {
                skuList.add(skuS.getSkuId());
            }
        }

        // Already set up, so the existing helper is kept and no second polling loop is started.
        if (mHelper != null && isAvailable()) {
            try {
                mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        mHelper = new IabHelper(mContext, mPublicKey);
        mHelper.enableDebugLogging(enableDebugLog);
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Logger.d("Problem setting up in-app billing: %s", result);
                        return;
                    }

                    // mHelper can be null here if startSetup threw and the catch below cleared it.
                    if (mHelper == null)
                        return;

                    mInitSuccess = true;
                    try {
                        // If this throws, mSkuFromClients keeps its earlier contents, because
                        // clear runs only after the call returns.
                        List<SkuDetails> skuDetailsList = mHelper.getSkuDetails(skuList);
                        mSkuFromClients.clear();
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            mSkuFromClients.put(skuDetailsList.get(i).getSku(), skuDetailsList.get(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.d("Setup successful. Querying inventory.");
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Starts the polling loop only after a successful setup, so loop_work never
                    // runs against an unready helper.
                    handler_loop_main_thread();
                }
            });
        } catch (Exception e) {
            // Clearing mHelper keeps isAvailable false and makes the next init create a fresh
            // helper.
            e.printStackTrace();
            mHelper = null;
        }
    }

    /**
     * Fails through cb.onFaild with 15 when billing is unavailable, 14 when not ready or busy, 17
     * for an unknown sid, 16 when the flow cannot launch, or GenOrder's own code.
     */
    public void pay(Context context, String skuSid, String orderInfo, String extra,
                    final IBillingListener cb) {
        if (!isAvailable()) {
            Logger.e("GoogleBillingManager Not Available. IabHelper = " + mHelper + " InitSuccess " + mInitSuccess);
            cb.onFaild(15);
            return;
        }

        if (!isQueryComplete) {
            Logger.e("Query Not Complete");
            cb.onFaild(14);
            return;
        }

        if (mHelper.asyncInProgress()) {
            Logger.e("Iab Helper is Busy");
            cb.onFaild(14);
            return;
        }

        // A non-null m_cb means an earlier pay has not finished; it is cleared on success, on any
        // failure and on launch failure.
        if (m_cb != null) {
            Logger.e("GoogleBillingManager Callback is not Null");
            cb.onFaild(14);
            return;
        }

        // Purchases left from this or an earlier session must be verified and consumed before a
        // new purchase can start.
        if (mPurchases.size() > 0) {
            Logger.e("Purchases Size > 0");
            cb.onFaild(14);
            return;
        }

        final Sku.SkuS skuS = mSkuFromServers.get(skuSid);
        if (skuS == null) {
            cb.onFaild(17);
            return;
        }

        // Replaces the stored context; launchPurchaseFlow later casts it to Activity, and the
        // progress dialog is built from it.
        mContext = context;
        m_skuId = skuS.getSkuId();
        m_skuSid = skuSid;
        m_cb = cb;
        openUI(mContext);

        // The order number from GenOrder becomes the developer payload, which processSendToServer
        // reads back as orderInfo.
        GenOrder.work(skuSid, extra, "Pay_GoogleBilling", new GenOrder.iListener() {
            @Override
            public void onSuccess(String orderNum) {
                // purchase returns false when the helper is busy or the launch throws; the dialog
                // is then closed and m_cb released so pay can be retried.
                if (!purchase(m_skuId, orderNum)) {
                    closeUI();
                    m_cb = null;
                    cb.onFaild(16);
                }
            }

            @Override
            public void onFaild(int errorCode) {
                closeUI();
                m_cb = null;
                cb.onFaild(errorCode);
            }
        });
    }

    public boolean isAvailable() {
        return mHelper != null && mInitSuccess;
    }

    /**
     * Returns "" for an unknown sid, the server default when the store has no details, otherwise
     * the store's formatted price.
     */
    public String getPrice(String skuSid) {
        Sku.SkuS skuServer = mSkuFromServers.get(skuSid);
        if (skuServer == null)
            return "";

        SkuDetails skuClient = mSkuFromClients.get(skuServer.getSkuId());
        if (skuClient == null) {
            return skuServer.getDefaultPrice();
        }

        return skuClient.getPrice();
    }

    public String getPriceFloat(String skuSid) {
        Sku.SkuS skuServer = mSkuFromServers.get(skuSid);
        if (skuServer == null)
            return "";

        SkuDetails skuClient = mSkuFromClients.get(skuServer.getSkuId());
        if (skuClient == null) {
            return skuServer.getDefaultPrice();
        }

        // Converts micros to units, e.g. 4990000 micros gives 4.99f and the string "4.99".
        float f = skuClient.getPriceAmountMicros() / 1_000_000f;
        return "" + f;
    }

    public String getCurrencyCode(String skuSid) {
        Sku.SkuS skuServer = mSkuFromServers.get(skuSid);
        if (skuServer == null) {
            Logger.d("server sku has no id " + skuSid + " return currency code empty");
            return "";
        }

        SkuDetails skuClient = mSkuFromClients.get(skuServer.getSkuId());
        if (skuClient == null) {
            Logger.d("server sku has no detail " + skuSid + " return currency code default \"" + skuServer.getDefaultPriceCurrencyCode() + "\"");
            return skuServer.getDefaultPriceCurrencyCode();
        }

        Logger.d("return currency code \"" + skuClient.getPriceCurrencyCode() + " \"");
        return skuClient.getPriceCurrencyCode();
    }

    //region Process

    private static final int LOOP_INTERVAL = 1000;
    /**
     * Bound to the looper of the thread that first calls getInstance, which must have one; the
     * loop reposts itself through it.
     */
    private Handler m_handler = new Handler();
    /**
     * Reschedules itself before doing work, so the loop keeps running every LOOP_INTERVAL ms even
     * when loop_work throws.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler_loop();
            try {
                loop_work();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Store SKU id of the pay in progress; completions for other SKUs do not end that pay.
     */
    private String m_skuId;
    private String m_skuSid;
    private IBillingListener m_cb;

    //endregion

    //region UI

    private void openUI(Context context) {
        if (mDialog == null)
            mDialog = new SpotsDialog(context);
        mDialog.show();
    }

    private void closeUI() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    private void hideUI() {
        if (mDialog != null)
            mDialog.hide();
    }

    private void setUIText(String text) {
        if (mDialog != null)
            mDialog.setMessage(text);
    }

    //endregion

    //region IAB

    private boolean purchase(String skuId, String extra) {
        if (mHelper.asyncInProgress())
            return false;

        try {
            // The request code is matched only if results are forwarded through
            // onActivityResult.
            mHelper.launchPurchaseFlow((Activity) mContext, skuId, Config.RC_GOOGLEPLAY_BILLING_PURCHASE,
                    mPurchaseFinishedListener, extra);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs from the consume callback whatever its result; the entry is removed even when its state
     * is not the consumed one.
     */
    private void onSuccess(Purchase purchase) {
        String orderId = purchase.getOrderId();
        if (mPurchases.containsKey(orderId)) {
            MPurchase p = mPurchases.get(orderId);
            if (p.state != MPurchase.StateConsume) {
                Logger.w("order %s state error!! state %d -- desired state %d",
                                orderId, p.state, MPurchase.StateConsume);
            }
            mPurchases.remove(orderId);
        } else {
            Logger.w("order %s don't exist!!",orderId);
        }

        if (m_cb != null) {
            // A completion for a different SKU, e.g. a leftover inventory purchase, leaves the
            // current pay and its dialog open.
            if (m_skuId.equals(purchase.getSku())) {
                closeUI();

                m_cb.onSuccess();
                m_cb = null;
            }
        }
    }

    /**
     * Moves a purchase from server processing to waiting for consumption, which the next loop tick
     * carries out.
     */
    private void onServerSuccess(String orderId) {
        if (mPurchases.containsKey(orderId)) {
            MPurchase p = mPurchases.get(orderId);
            if (p.state != MPurchase.StateServerProcess) {
                Logger.w("order %s state error!! state %d -- desired state %d",
                                orderId, p.state, MPurchase.StateServerProcess);
            } else {
                p.state = MPurchase.StateWaitingConsume;

                // getSku returns the store id, which is the key of mSkuFromClients.
                String skuSid = p.purchase.getSku();
                SkuDetails skuDetails = mSkuFromClients.get(skuSid);
                if (skuDetails != null) {
                    // Reports price in units, e.g. 990000 micros gives "0.99"; no report is made
                    // when the store has no details for the SKU.
                    String amount = String.valueOf(skuDetails.getPriceAmountMicros() / 1_000_000d);
                    String currency = skuDetails.getPriceCurrencyCode();
                    LanlalixGame.getInstance().afterPurchase(amount, currency, skuSid);
                }
            }
        } else {
            Logger.w("order %s don't exist!!",orderId);
        }
    }

    /**
     * With retry, a known order goes back to state 1 and is resent on the next tick; otherwise the
     * matching pay fails, then the order is consumed if isconsume, else dropped.
     */
    private void onServerFaild(String orderId, boolean retry, boolean isconsume) {
        MPurchase purchase = null;
        if (mPurchases.containsKey(orderId)) {
            purchase = mPurchases.get(orderId);
            if (purchase.state != MPurchase.StateServerProcess) {
                Logger.w("order %s state error!! state %d -- desired state %d",
                        orderId, purchase.state, MPurchase.StateServerProcess);
            }
        } else {
            Logger.w("order %s don't exist!!",orderId);
        }

        if (retry) {
            // An unknown order with retry falls through to removal below, which has no effect
            // since it is absent.
            if (purchase != null) {
                purchase.state = MPurchase.StatePurchaseComplete;
                return;
            }
        } else {
            if (m_cb != null && purchase != null) {
                if (m_skuId.equals(purchase.purchase.getSku())) {
                    onClientFaild();
                }
            }
        }

        if (isconsume && purchase != null) {
            purchase.state = MPurchase.StateWaitingConsume;
        } else {
            mPurchases.remove(orderId);
        }
    }

    /**
     * Duplicate order ids are ignored, so an order seen both by the purchase flow and by an
     * inventory query creates one entry.
     */
    private void onClientSuccess(Purchase purchase) {
        String orderId = purchase.getOrderId();
        if (mPurchases.containsKey(orderId)) {
            Logger.w("order %s already exist!!",orderId);
        } else {
            MPurchase mPurchase = new MPurchase(purchase);
            mPurchases.put(orderId, mPurchase);
        }
    }

    private void onClientFaild() {
        closeUI();

        if (m_cb != null) {
            m_cb.onFaild(16);
            m_cb = null;
        }
    }

    /**
     * Silently does nothing when the helper is missing, not set up or busy; unlike init it does
     * not remove duplicate store ids.
     */
    private void tryQueryInventory() {
        if (mHelper == null)
            return;

        if (!isAvailable()) {
            return;
        }

        if (mHelper.asyncInProgress())
            return;

        final List<String> skuList = new ArrayList<>();
        Iterator<Sku.SkuS> it = mSkuFromServers.values().iterator();
        while (it.hasNext()) {
            Sku.SkuS skuS = it.next();
            skuList.add(skuS.getSkuId());
        }

        try {
            mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Logger.i("Error purchasing: " + result);
                // For response 7 an inventory query is started, which adds owned purchases to
                // mPurchases; the pay still fails at once because the query runs asynchronously.
                if (result.getResponse() == 7) {
                    tryQueryInventory();
                }
                onClientFaild();
                return;
            }

            Logger.d("Purchase successful. Send to Server");
            // The new entry starts in state 1; the server step happens on the next loop tick.
            onClientSuccess(purchase);
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d("Query inventory finished.");

            if (result.isFailure()) {
                Logger.d("Failed to query inventory: %s", result);
                return;
            }

            // Each owned purchase passes signature checking before it is added; isQueryComplete is
            // set only after all are added, so the first pay already sees them.
            List<Purchase> purchases = inventory.getAllPurchases();
            for (int i = 0, size = purchases.size(); i < size; i++) {
                Purchase p = purchases.get(i);
                handlePurchase(p);
            }

            isQueryComplete = true;
        }
    };

    //region Consume

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            onSuccess(purchase);
        }
    };

    /**
     * Throws if another async helper operation is running; processConsume checks for that first.
     */
    private void consume(Purchase purchase) throws IabHelper.IabAsyncInProgressException {
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    private void handlePurchase(final Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Logger.d("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Logger.d("Got a verified purchase: " + purchase);
        onClientSuccess(purchase);
    }

    /**
     * Throws a RuntimeException when the key still holds the placeholder text; an IOException
     * during checking counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Sanity check that the placeholder public key has been replaced
        if (mPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            return Security.verifyPurchase(mPublicKey, signedData, signature);
        } catch (IOException e) {
            Logger.e(e, "Got an exception trying to validate a purchase");
            return false;
        }
    }

    //endregion

    private void handler_loop_main_thread() {
        // Posts the first run on the main looper; after that the runnable reposts itself through
        // m_handler.
        new Handler(mContext.getMainLooper()).post(runnable);
    }

    private void handler_loop() {
        m_handler.postDelayed(runnable, LOOP_INTERVAL);
    }

    /**
     * Only states 1 and 3 start work here; states 2 and 4 are waiting for server or consume
     * callbacks.
     */
    private void loop_work() {
        Iterator<Map.Entry<String, MPurchase>> it = mPurchases.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MPurchase> e = it.next();
            MPurchase value = e.getValue();
            switch (value.state) {
                case MPurchase.StatePurchaseComplete: {

                    processSendToServer(e.getKey(), value);

                    break;
                }
                case MPurchase.StateWaitingConsume: {

                    processConsume(value);

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    //endregion

    private class MPurchase {

        /**
         * Normal flow is 1 to 2 to 3 to 4, then onSuccess removes the entry; a server failure can
         * return 2 to 1 or move it to 3.
         */
        static final int StatePurchaseComplete     = 1;
        static final int StateServerProcess        = 2;
        static final int StateWaitingConsume       = 3;
        static final int StateConsume              = 4;

        MPurchase() {

        }

        MPurchase(Purchase p) {
            state = StatePurchaseComplete;
            purchase = p;
        }

        MPurchase(int s, Purchase p) {
            state = s;
            purchase = p;
        }

        int       state;
        Purchase  purchase;
    }

    private void processSendToServer(final String orderId, final MPurchase purchase) {
        final String signData = purchase.purchase.getOriginalJson();
        final String signature = purchase.purchase.getSignature();
        final String skuId = purchase.purchase.getSku();
        final String orderInfo = purchase.purchase.getDeveloperPayload();

        // Used when the store has no details for the SKU; otherwise the amount is sent in micros,
        // e.g. "990000", not converted to units.
        String value = "0";
        String currency = "USD";

        Iterator<Map.Entry<String, SkuDetails>> it = mSkuFromClients.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, SkuDetails> e = it.next();
            if (e.getValue().getSku().equals(skuId)) {
                value = String.valueOf(e.getValue().getPriceAmountMicros());
                currency = e.getValue().getPriceCurrencyCode();
                break;
            }
        }

        // Set before the request so later ticks do not send the same order again while its reply
        // is pending.
        purchase.state = MPurchase.StateServerProcess;

        SendToServer.gpWork(signData, orderId, signature, orderInfo, value, currency, new SendToServer.iListener() {
            @Override
            public void onSuccess() {
                onServerSuccess(orderId);
            }

            @Override
            public void onFaild(int code, boolean consumable, boolean retry) {
                onServerFaild(orderId, retry, consumable);
            }
        });
    }

    private void processConsume(MPurchase purchase) {
        // A busy helper skips this tick and the purchase stays in state 3, so it is retried one
        // second later.
        if (mHelper.asyncInProgress())
            return;

        try {
            consume(purchase.purchase);
            // Reached only when consumeAsync accepted the request, so a rejected consume leaves
            // the state at 3 for another attempt.
            purchase.state = MPurchase.StateConsume;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must forward its results here so the purchase flow started with
     * Config.RC_GOOGLEPLAY_BILLING_PURCHASE can finish; they are ignored until setup succeeds.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isAvailable())
            mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
