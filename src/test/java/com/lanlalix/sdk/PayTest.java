/*
 * Runs in-app purchases end to end against the test backend and the InAppBillingService test
 * double, along the path named in the class comment. The pay helper wraps LanlalixGame.pay with a
 * PayResult listener, then a test answers the buy screen with Host and waits until the result is
 * done. InAppBillingService.paid decides whether the store reports the buy as paid, and
 * backend.orders and backend.lastQuery show what the SDK sent. Failure codes are checked as bare
 * numbers: 18 before login, 17 for an unknown item, 14 while a pay runs, 3 offline and 16 for an
 * unpaid buy.
 */
package com.lanlalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingService;
import com.lanlalix.AppTestCase;
import com.lanlalix.sdk.i.ILogHookListener;
import com.lanlalix.sdk.i.IPayListener;

import example.sdkhost.Host;
import example.sdkhost.SdkBackend;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Google Play payment: LanlalixGame.pay -> /createOrder -> buy screen -> /google -> consume.
 */
public class PayTest extends AppTestCase {

    /**
     * Records the listener's outcome; failure stays null until onFaild is called, so done turns
     * true as soon as either callback has fired.
     */
    static class PayResult implements IPayListener {
        boolean success;
        Integer failure;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFaild(int code) {
            failure = code;
        }

        boolean done() {
            return success || failure != null;
        }
    }

    /**
     * The item id is the game's own id, not the store SKU; the first test shows that 1001 becomes
     * harbingers.gems.60 on the order. Every test passes "gems" and an empty string for the other
     * two arguments.
     */
    private PayResult pay(String itemId) {
        PayResult result = new PayResult();
        LanlalixGame.getInstance().pay(game, itemId, "gems", "", result);
        return result;
    }

    /**
     * Asserts that exactly one order exists, so a test can't pass by reading an order made by some
     * other step.
     */
    private SdkBackend.Order onlyOrder() {
        assertEquals(1, backend.orders.size());
        return backend.orders.values().iterator().next();
    }

    @Test
    public void aPaidPurchaseIsAcceptedConsumedAndReported() {
        LoginResult login = initAndLogin();
        final AtomicReference<List<String>> purchase = new AtomicReference<>();
        // The hook records the amount, currency and store product id reported after a purchase;
        // the last assertion compares them with the store price.
        LanlalixGame.getInstance().addLogHookListener(new ILogHookListener() {
            @Override
            public void afterPurchase(String amount, String currency, String prodId) {
                purchase.set(Arrays.asList(amount, currency, prodId));
            }

            @Override
            public void afterSignUp() {
            }
        });
        // Makes the store double report this buy as paid.
        InAppBillingService.paid = true;
        final PayResult result = pay("1001");
        Host.answerBuyScreen(game);
        Host.runUntil("the payment", result::done);

        assertTrue(result.success);
        SdkBackend.Order order = onlyOrder();
        assertEquals(Long.parseLong(login.user.aid), order.aid);
        assertEquals("harbingers.gems.60", order.gpskuid);
        assertNotNull(order.purchase);
        // An empty owned list for the package means the purchase was consumed after the backend
        // accepted it.
        assertTrue(InAppBillingService.owned.get(game.getPackageName()).isEmpty());
        // "0.89" and EUR are the same values that getPriceFloat and getCurrencyCode give for 1001
        // in the price test.
        assertEquals(Arrays.asList("0.89", "EUR", "harbingers.gems.60"), purchase.get());
    }

    @Test
    public void anUnpaidPurchaseIs16AndTheRoleInfoGoesInThePayUrl() {
        initAndLogin();
        LanlalixGame.getInstance().setUserInfo("r7", "3", "Ari Vale", "12");
        final PayResult result = pay("1002");
        Host.answerBuyScreen(game);
        Host.runUntil("the payment", result::done);
        assertEquals(Integer.valueOf(16), result.failure);
        assertEquals(null, onlyOrder().purchase);
        // Role info set with setUserInfo is sent in the createOrder query form-encoded, so the
        // space in "Ari Vale" becomes "+".
        assertTrue(backend.lastQuery.get("/createOrder").contains("uid=r7&serverid=3&rolename=Ari+Vale&rolelevel=12"));

        LanlalixGame.getInstance().clearUserInfo();
        final PayResult again = pay("1002");
        Host.answerBuyScreen(game);
        Host.runUntil("the payment", again::done);
        // After clearUserInfo the four role parameters are still sent, each with an empty value.
        assertTrue(backend.lastQuery.get("/createOrder").contains("uid=&serverid=&rolename=&rolelevel=&"));
    }

    @Test
    public void payIsRefusedOfflineLoggedOutForUnknownItemsAndWhileOneRuns() {
        initSdk(game);
        // After init but before any login, pay fails with 18 straight away, without a buy screen.
        assertEquals(Integer.valueOf(18), pay("1001").failure);

        final LoginResult login = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(login);
        LanlalixGame.getInstance().login();
        Host.runUntil("the login", () -> login.user != null);
        assertEquals(Integer.valueOf(17), pay("9999").failure);
        PayResult first = pay("1001");
        // A second pay while the first one waits on its buy screen fails with 14 at once; the
        // first one still completes after that.
        assertEquals(Integer.valueOf(14), pay("1002").failure);
        Host.answerBuyScreen(game);
        Host.runUntil("the first payment", first::done);

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes pay fail with 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(3), pay("1001").failure);
    }

    @Test
    public void aPurchaseOwnedWhenBillingStartsIsSentAndConsumed() throws Exception {
        initAndLogin();
        InAppBillingService.paid = true;
        pay("1002");
        // The app dies while the store's buy screen is up; the purchase is owned but unreported.
        Host.openBuyScreen(game);
        newProcess();
        initSdk(game);
        // The billing setup after the restart must find the owned purchase, send it to the backend
        // and consume it; the order's purchase being set shows it was sent.
        Host.runUntil("the owned purchase to be consumed",
                () -> InAppBillingService.owned.get(game.getPackageName()).isEmpty());
        assertNotNull(onlyOrder().purchase);
    }

    @Test
    public void pricesComeFromTheStoreElseFromTheServer() {
        // Before init no prices are known, and getPrice gives "".
        assertEquals("", LanlalixGame.getInstance().getPrice("1001"));
        initSdk(game);
        LanlalixGame sdk = LanlalixGame.getInstance();
        // 1001 has a store price, so getPrice carries the currency symbol while getPriceFloat
        // gives the bare number. 1003 falls back to the server's price, so both give "9.99" in
        // USD. An unknown id gives "" from all three methods.
        assertEquals(Arrays.asList("€0.89", "0.89", "EUR"),
                Arrays.asList(sdk.getPrice("1001"), sdk.getPriceFloat("1001"), sdk.getCurrencyCode("1001")));
        assertEquals(Arrays.asList("9.99", "9.99", "USD"),
                Arrays.asList(sdk.getPrice("1003"), sdk.getPriceFloat("1003"), sdk.getCurrencyCode("1003")));
        assertEquals(Arrays.asList("", "", ""),
                Arrays.asList(sdk.getPrice("9999"), sdk.getPriceFloat("9999"), sdk.getCurrencyCode("9999")));
    }
}
