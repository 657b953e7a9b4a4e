/*
 * These tests cover account operations that start from the anonymous login given by initAndLogin.
 * They check binding to a Firebase identity, switching to the account of another identity, refusal
 * of operations whose stored account type they do not take, and the exit hook dialog. Outcomes are
 * captured in UserResult and ExitResult. They are compared with the backend's accounts, its
 * identity-to-account map and its orders, and with the current FirebaseAuth user. Host answers the
 * sign-in screens, and Host.runUntil waits until a listener reports data or a stage.
 */
package com.lanlalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.lanlalix.AppTestCase;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.lib.LinkAndAchievementsTest;
import com.lanlalix.sdk.i.ILogHookListener;
import com.lanlalix.sdk.i.IExitListener;
import com.lanlalix.sdk.module.login.BindAccount;
import com.lanlalix.sdk.module.login.ILoginUserListener;
import com.lanlalix.sdk.module.login.LinkAccount;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.module.login.SwitchAccount;
import com.lanlalix.sdk.util.Storage;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Bind, switch and the exit hook, from an anonymous login.
 */
public class AccountTest extends AppTestCase {

    /**
     * Holds either the user data or the failure stage, whichever arrives. Interrupts are ignored.
     */
    static class UserResult implements ILoginUserListener {
        LoginUserData data;
        Integer stage;

        @Override
        public void onSuccess(LoginUserData data) {
            this.data = data;
        }

        @Override
        public void onFaild(int stage) {
            this.stage = stage;
        }

        @Override
        public void onInterrupt() {
        }
    }

    /**
     * Starts a bind, answers the sign-in screen with the given address and waits for either
     * outcome. The caller checks data or stage.
     */
    private UserResult bind(String email) {
        final UserResult result = new UserResult();
        Account.getInstance().bindAccount(result, game);
        Host.answerSignInScreen(game, email);
        Host.runUntil("the bind", () -> result.data != null || result.stage != null);
        return result;
    }

    @Test
    public void bindingMakesTheAnonymousAccountAFirebaseOneAndCountsAsASignUp() {
        LoginResult login = initAndLogin();
        // The one-element array lets the anonymous listener class count afterSignUp calls.
        final int[] signUps = {0};
        LanlalixGame.getInstance().addLogHookListener(new ILogHookListener() {
            @Override
            public void afterPurchase(String amount, String currency, String prodId) {
            }

            @Override
            public void afterSignUp() {
                signUps[0]++;
            }
        });
        UserResult bound = bind("ren@example.com");
        // One bind counts as exactly one sign-up.
        assertEquals(1, signUps[0]);
        // The bind keeps the anonymous account's aid and changes its type to firebase, with the
        // address as display name.
        assertEquals(login.user.aid, bound.data.aid);
        assertEquals("firebase", bound.data.accountType);
        assertEquals("ren@example.com", bound.data.displayName);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The backend's record for that aid now holds the Firebase uid as its identity.
        assertEquals(uid, backend.accounts.get(Long.valueOf(login.user.aid)).identity);
    }

    @Test
    public void anIdentityBoundToAnotherAccountIsError11() throws Exception {
        initAndLogin();
        bind("kai@example.com");

        // Another device: no stored data, nobody signed in.
        newProcess();
        // Clearing both preference files and signing out means the next initAndLogin starts
        // without the earlier account.
        game.getSharedPreferences("lanlalix_app", Context.MODE_PRIVATE).edit().clear().commit();
        game.getSharedPreferences("lanlalix_global", Context.MODE_PRIVATE).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        initAndLogin();
        UserResult second = bind("kai@example.com");
        // The identity is already bound to the first account, so the bind fails with stage 11 and
        // leaves nobody signed in.
        assertEquals(Integer.valueOf(11), second.stage);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void switchingGivesTheAccountOfTheSignedInIdentity() {
        LoginResult login = initAndLogin();
        final UserResult result = new UserResult();
        Account.getInstance().switchAccount(result, game);
        Host.answerSignInScreen(game, "sol@example.com");
        Host.runUntil("the switch", () -> result.data != null || result.stage != null);
        // The backend maps the signed-in uid to an account id. The switch returns that id as a
        // string, which differs from the anonymous aid and is stored as lanlalix_account_id.
        long other = backend.accountOfIdentity.get(FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(String.valueOf(other), result.data.aid);
        assertNotEquals(login.user.aid, result.data.aid);
        assertEquals(String.valueOf(other), Storage.getInstance().getAppData("lanlalix_account_id"));

        // onSwitchComplete hands the data to the login callback's switched field and makes its aid
        // current.
        Account.getInstance().onSwitchComplete(result.data);
        assertEquals(result.data, login.switched);
        assertEquals(result.data.aid, Account.getInstance().getCurrnetAccount());

        // The switched account's session pays.
        InAppBillingService.paid = true;
        PayTest.PayResult pay = new PayTest.PayResult();
        LanlalixGame.getInstance().pay(game, "1002", "gems", "", pay);
        // The wait ends on a finished payment or on a created order. A null failure then shows the
        // order request went through before the buy screen is answered.
        Host.runUntil("the order", () -> pay.done() || !backend.orders.isEmpty());
        assertEquals(null, pay.failure);
        Host.answerBuyScreen(game);
        Host.runUntil("the payment", pay::done);
        assertTrue(pay.success);
        // The only order belongs to the switched account.
        assertEquals(other, backend.orders.values().iterator().next().aid);
    }

    @Test
    public void bindLinkAndSwitchOfAStoredTypeTheyDoNotTakeCloseTheLoadingAndReport9() {
        initAndLogin();
        // Each operation is called directly with a stored account type it does not take: bind with
        // firebase, link with anonymous, switch with guest. Each one reports stage 9 synchronously
        // and leaves the latest dialog closed.
        Storage.getInstance().setAppData("lanlalix_account_type", "firebase", false);
        UserResult bind = new UserResult();
        new BindAccount().work(bind, true, game);
        assertEquals(Integer.valueOf(9), bind.stage);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Storage.getInstance().setAppData("lanlalix_account_type", "anonymous", false);
        LinkAndAchievementsTest.LinkResult link = new LinkAndAchievementsTest.LinkResult();
        new LinkAccount().work(link, "google.com", true, game, "");
        assertEquals(Integer.valueOf(9), link.stage);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Storage.getInstance().setAppData("lanlalix_account_type", "guest", false);
        UserResult switched = new UserResult();
        new SwitchAccount().work(switched, true, game);
        assertEquals(Integer.valueOf(9), switched.stage);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Counts exits and cancels, so repeated hook calls can be told apart.
     */
    static class ExitResult implements IExitListener {
        int exits;
        int cancels;

        @Override
        public void onSuccess() {
            exits++;
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    }

    /**
     * Clicks a button of the latest alert dialog, then idles the main looper so the callbacks
     * posted by the click run.
     */
    private void answerExitDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theExitHookAsksAnAnonymousPlayerToExitCancelOrBind() {
        LoginResult login = initAndLogin();
        ExitResult exit = new ExitResult();
        // For an anonymous player the hook returns true and shows the dialog. The positive button
        // binds, the neutral button exits and the negative button cancels.
        assertTrue(LanlalixGame.getInstance().exitGameHook(game, exit));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.warning), shadowOf(dialog).getTitle().toString());
        assertEquals(game.getString(R.string.exit_tips), shadowOf(dialog).getMessage().toString());
        assertEquals(game.getString(R.string.bind_account), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(game.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Exit calls onSuccess once. The hook can be shown again afterwards, and cancel calls
        // onCancel.
        answerExitDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, exit.exits);
        assertTrue(LanlalixGame.getInstance().exitGameHook(game, exit));
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, exit.cancels);

        assertTrue(LanlalixGame.getInstance().exitGameHook(game, exit));
        // The bind button starts a bind. Once the sign-in screen is answered, the listener's
        // onSuccess runs a second time.
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        Host.answerSignInScreen(game, "ivo@example.com");
        Host.runUntil("the bind", () -> exit.exits == 2);
        // The bound account keeps the same aid and its stored type becomes firebase.
        assertEquals(login.user.aid, login.bound.aid);
        assertEquals("firebase", Storage.getInstance().getAppData("lanlalix_account_type"));
        // With a Firebase account the hook returns false, so the game handles the exit itself.
        assertFalse(LanlalixGame.getInstance().exitGameHook(game, exit));
    }
}
