/*
 * Runs IabHelper against the InAppBillingService test double that Host installs, keyed with the
 * double's own public key so signatures on purchase data can be checked. setUp must finish
 * startSetup before any test buys. buy starts a purchase flow with request code 20002, sets
 * whether the store reports it paid, and returns the buy screen's result intent, which the test
 * feeds back through handleActivityResult. The flow's listener stores its IabResult and Purchase
 * in fields for the assertions.
 */
package com.lanlalix.sdk.module.billing.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import example.sdkhost.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * How IabHelper turns the buy screen's result into a purchase or a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private Activity activity;
    private IabHelper helper;
    private IabResult result;
    private Purchase purchase;

    @Before
    public void setUp() {
        // Clears purchases left owned by earlier tests, since an owned and unconsumed SKU makes
        // the store refuse a new buy.
        InAppBillingService.owned.clear();
        Host.installGooglePlayBilling();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key is the double's public key in Base64 without line breaks, so purchase data
        // signed by the double verifies.
        helper = new IabHelper(activity, Base64.encodeToString(InAppBillingService.KEY_PAIR.getPublic().getEncoded(), Base64.NO_WRAP));
        final IabResult[] setup = new IabResult[1];
        helper.startSetup(r -> setup[0] = r);
        Host.runUntil("billing setup", () -> setup[0] != null);
        assertTrue(setup[0].isSuccess());
    }

    private Intent buy(String sku, boolean paid) throws Exception {
        // Reset so the test only sees this flow's result.
        result = null;
        helper.launchPurchaseFlow(activity, sku, 20002, (r, p) -> {
            result = r;
            purchase = p;
        }, "order-1");
        // From launch until its result is handled, the helper counts the flow as a running async
        // operation.
        assertTrue(helper.asyncInProgress());
        InAppBillingService.paid = paid;
        return org.robolectric.Shadows.shadowOf(Host.openBuyScreen(activity)).getResultIntent();
    }

    @Test
    public void aSignedResultIsAPurchaseAndATamperedOneFailsVerification() throws Exception {
        Intent paid = buy("harbingers.gems.60", true);
        // A request code other than the one given to launchPurchaseFlow is not handled and returns
        // false; 20002 is handled and returns true.
        assertFalse(helper.handleActivityResult(20001, Activity.RESULT_OK, paid));
        assertTrue(helper.handleActivityResult(20002, Activity.RESULT_OK, paid));
        assertTrue(result.isSuccess());
        assertFalse(helper.asyncInProgress());
        assertEquals("harbingers.gems.60", purchase.getSku());
        assertEquals("order-1", purchase.getDeveloperPayload());

        // Owned and not consumed: the store refuses a second buy with 7.
        helper.launchPurchaseFlow(activity, "harbingers.gems.60", 20002, (r, p) -> result = r, "order-2");
        // The refusal with 7 reaches the listener straight from launchPurchaseFlow, with no buy
        // screen.
        assertEquals(7, result.getResponse());

        Intent other = buy("harbingers.gems.330", true);
        // Changing the SKU in the purchase data after it was signed breaks the signature, so the
        // result is IABHELPER_VERIFICATION_FAILED.
        other.putExtra("INAPP_PURCHASE_DATA", other.getStringExtra("INAPP_PURCHASE_DATA").replace("330", "60"));
        helper.handleActivityResult(20002, Activity.RESULT_OK, other);
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result.getResponse());
    }

    @Test
    public void aCancelledBuyFailsWithTheStoresResponseAndAsyncCallsAreRefusedMeanwhile() throws Exception {
        Intent cancelled = buy("harbingers.gems.60", false);
        try {
            // While the buy flow is still waiting for its result, consumeAsync must throw
            // IabAsyncInProgressException.
            helper.consumeAsync(purchase, (p, r) -> { });
            throw new AssertionError("a second async operation must be refused");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        helper.handleActivityResult(20002, Activity.RESULT_CANCELED, cancelled);
        assertTrue(result.isFailure());
        // The store's cancel response, 1, is passed on as the result's response.
        assertEquals(1, result.getResponse());
    }
}
