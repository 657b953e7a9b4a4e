/*
 * Calls work in a fixed order: startSetup binds the service and stores the binder in mService,
 * which every later call uses. queryInventoryAsync and consumeAsync run their binder call on a new
 * thread and post the result to mMainHandler, while launchPurchaseFlow opens the buy screen and
 * handleActivityResult finishes it. flagStartAsync and flagEndAsync guard a shared busy flag, so
 * starting a second asynchronous call before the first one's listener runs throws
 * IabAsyncInProgressException. getSkuDetails is a blocking call on the caller's thread and does
 * not use that flag.
 */
package com.lanlalix.sdk.module.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lanlalix.sdk.module.billing.Security;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) through its binder interface. Only one
 * asynchronous operation (inventory query, purchase flow, consume) runs at a time; their listeners
 * are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * These codes come from this helper, not from the service. They are negative so they never
     * clash with the service's response codes, and any of them makes IabResult.isFailure true.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Bundle keys of the version 3 billing API, read from the service's bundles and from the buy
     * screen's result intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so a result computed on a worker thread and posted here reaches
     * its listener on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private boolean mDebugLog = false;

    /**
     * The busy flag and the running operation's name change only inside the synchronized
     * flagStartAsync and flagEndAsync. The name appears in the exception message when a second
     * operation is refused.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * State of the purchase flow that is waiting for its result. A non-null listener means a buy
     * screen is open, and handleActivityResult accepts only a result that carries this request
     * code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and asks whether it supports in-app items at version 3. The
     * listener gets BILLING_UNAVAILABLE when no service can be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // setPackage makes the bind intent explicit, which bindService requires for service
        // intents on newer Android, and ties the bind to the Play Store package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays BILLING_UNAVAILABLE (3) when asInterface yields no service, so the
                // listener still gets a failure rather than nothing.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing setup, response " + response);
                // Runs on the main thread, where the system delivers onServiceConnected. If the
                // service reconnects after a disconnect, this runs again and the listener is
                // called a second time.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // When the bind is refused, no connection callback ever comes, so the failure is reported
        // here, synchronously on the caller's thread.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Details of the given skus that the store knows; a sku the store lacks is left out.
     */
    public List<SkuDetails> getSkuDetails(List<String> skus) throws RemoteException, JSONException {
        // The binder call blocks the calling thread and is not guarded by the busy flag, so it can
        // overlap an asynchronous operation.
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus));
        Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        List<SkuDetails> list = new ArrayList<>();
        int response = getResponseCode(answer);
        // A non-OK response and an OK bundle without DETAILS_LIST both give an empty list, the
        // same answer as when the store knows none of the skus.
        ArrayList<String> details = response == BILLING_RESPONSE_RESULT_OK ? answer.getStringArrayList(DETAILS_LIST) : null;
        if (details == null) {
            logDebug("getSkuDetails failed, response " + response);
            return list;
        }
        // A JSONException in one entry propagates and discards the entries already parsed.
        for (String json : details) {
            list.add(new SkuDetails(json));
        }
        return list;
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Lists the owned, unconsumed in-app purchases in the background.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the thread starts when another operation is running, so that operation and
        // its flag are left untouched.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // On failure the inventory is withheld even if earlier pages filled it. For
                // example, page one answering OK and page two answering 6 gives a failed result
                // with a null inventory.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener can start
                        // the next operation, such as consumeAsync, without an exception.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Null asks for the first page. Each answer may carry a continuation token for the next
        // page, and an empty or missing token ends the loop.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The two lists are paired by index: entry i of the signature list signs entry i of
            // the data list.
            for (int i = 0; i < dataList.size(); i++) {
                inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the store's buy screen for result with requestCode; the result must be handed to
     * handleActivityResult. A refused buy intent (7: already owned) is reported at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The flag is set before the binder call. Every failure path below clears it, while a buy
        // screen that starts keeps it set until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Stored before the buy screen starts, so that handleActivityResult can match the
                // result when it arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // The service's own code is kept, so a caller can tell 7 (already owned) apart from
            // other refusals.
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Unlike the threaded operations, this failure reaches the listener synchronously on the
        // caller's thread, after the flag is cleared.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Turns the buy screen's result into a verified Purchase or a failure. Returns false for a
     * result that is not the running purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no open purchase flow, returns false and leaves the flag and
        // listener as they are, so the caller can route the result elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and the state cleared before any callback, so each path below
        // reports exactly once and the listener may start a new operation.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras or a missing RESPONSE_CODE count as OK here, which leaves resultCode to
        // decide.
        int response = getResponseCode(data.getExtras());
        // Traced: RESULT_CANCELED with no code gives IABHELPER_USER_CANCELLED (-1005), and
        // RESULT_OK with code 7 gives 7. The service's code wins whenever it is not OK.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : IABHELPER_USER_CANCELLED, "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        try {
            // Parsed before verification so the failure message can name the sku. Missing or
            // malformed purchase data ends in the catch below as IABHELPER_BAD_RESPONSE.
            Purchase purchase = new Purchase(purchaseData, signature);
            // An unreadable public key throws IOException and so reports IABHELPER_BAD_RESPONSE,
            // not IABHELPER_VERIFICATION_FAILED.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                // The unverified purchase is still handed over with the failure, so the listener
                // can inspect it.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException | IOException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Ends the ownership of a purchase in the background, so that the item can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // The same busy flag guards consume, so it cannot overlap a query or an open purchase
        // flow.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Sends the token parsed from the purchase JSON. A purchase whose JSON lacked
                    // purchaseToken sends an empty token.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As in the inventory query, the flag is cleared before the listener runs
                        // so the listener can start another operation.
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * A missing RESPONSE_CODE means OK; the service may send it as an int or a long.
     */
    private static int getResponseCode(Bundle b) {
        // Traced: an Integer 0 gives 0, a Long 7 gives 7, and a null bundle or absent key gives 0.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * Synchronized because the flag is set on the caller's thread and cleared on the main thread.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Silent unless enableDebugLogging(true) was called.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
