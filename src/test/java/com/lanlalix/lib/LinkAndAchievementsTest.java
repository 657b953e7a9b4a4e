/*
 * These Robolectric tests drive account linking and Google Play Games achievements through the SDK
 * and read the outcomes from listener objects. Each test first checks the refusal given to the
 * anonymous session from initAndLogin. It then calls firebasePlayer to log in as a Firebase user.
 * After that, Google and Facebook links run: Host answers the sign-in screens, and Host.runUntil
 * polls until a listener field is filled. The listeners keep only the last callback, so a null
 * field means no callback has arrived yet, and every wait predicate depends on that.
 */
package com.lanlalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.google.firebase.auth.FirebaseAuth;
import com.lanlalix.AppTestCase;
import com.lanlalix.lib.i.AccountLinkErrorCode;
import com.lanlalix.lib.i.IAccountLinkListener;
import com.lanlalix.plugin.PluginFirebase;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.module.login.FirebaseData;
import com.lanlalix.sdk.module.login.ILinkUserListener;
import com.lanlalix.sdk.module.login.LinkUserData;
import com.lanlalix.sdk.util.Storage;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * Linking Google and Facebook to a Firebase account, and Google Play Games achievements.
 */
public class LinkAndAchievementsTest extends AppTestCase {

    /**
     * Captures the outcome of an Account.linkAccount call. It is public so that AccountTest can
     * reuse it. On failure data stays null, and on success stage stays null.
     */
    public static class LinkResult implements ILinkUserListener {
        public LinkUserData data;
        /**
         * Boxed so that null can mean "no failure reported", which is distinct from stage 0, the
         * value the empty-token Facebook link reports.
         */
        public Integer stage;

        @Override
        public void onSuccess(LinkUserData data) {
            this.data = data;
        }

        @Override
        public void onFaild(int stage) {
            this.stage = stage;
        }
    }

    /**
     * Captures plugin link callbacks. A code of 0 marks success, any other code comes from
     * AccountLinkErrorCode, and null means no callback yet. Both callbacks also record the current
     * user name.
     */
    static class PluginLinkResult implements IAccountLinkListener {
        Integer code;
        String name;

        @Override
        public void onError(int code, String currentUserName) {
            this.code = code;
            name = currentUserName;
        }

        @Override
        public void onSuccess(String currentUserName) {
            // Writing 0 here lets the tests check success and failure through code alone.
            code = 0;
            name = currentUserName;
        }
    }

    /** A player whose stored account is a Firebase one logs in again on the sign-in screen. */
    private void firebasePlayer(String email) {
        // The account type is stored before login() is called. The login is then completed by
        // answering the sign-in screen, and the wait ends once the LoginResult holds a user.
        initSdk(game);
        Storage.getInstance().setAppData("lanlalix_account_type", "firebase", true);
        LoginResult login = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(login);
        LanlalixGame.getInstance().login();
        Host.answerSignInScreen(game, email);
        Host.runUntil("the login", () -> login.user != null);
    }

    @Test
    public void accountLinksGoogleAndFacebookTokensToTheFirebaseUserButNotToAnAnonymousOne() throws Exception {
        // After initAndLogin the session is anonymous.
        initAndLogin();
        LinkResult anonymous = new LinkResult();
        Account.getInstance().linkAccount(anonymous, "google.com", game);
        // The anonymous refusal comes back as stage 9 before linkAccount returns, so no wait is
        // needed here.
        assertEquals(Integer.valueOf(9), anonymous.stage);

        firebasePlayer("nia@example.com");
        LinkResult google = new LinkResult();
        Account.getInstance().linkAccount(google, "google.com", game);
        // The expected token below is the fixed prefix "google-id-token-for-" followed by the
        // address given to this Google sign-in.
        Host.answerGoogleSignIn(game, "nia.plays@example.com");
        // The wait ends on either outcome. A failure then shows up as a null data field in the
        // asserts below.
        Host.runUntil("the Google link", () -> google.data != null || google.stage != null);
        assertEquals("google.com", google.data.provider);
        assertEquals("nia.plays@example.com", google.data.signInAccount.getEmail());
        assertEquals("google-id-token-for-nia.plays@example.com", google.data.token);

        LinkResult facebook = new LinkResult();
        // The Facebook link takes its access token as an argument, so no screen needs answering,
        // and the same token comes back in data.token.
        Account.getInstance().linkAccount(facebook, "facebook.com", game, "fb-access-token");
        Host.runUntil("the Facebook link", () -> facebook.data != null || facebook.stage != null);
        assertEquals("fb-access-token", facebook.data.token);
        LinkResult noToken = new LinkResult();
        // An empty access token ends in stage 0, not in success.
        Account.getInstance().linkAccount(noToken, "facebook.com", game, "");
        Host.runUntil("the Facebook link", () -> noToken.data != null || noToken.stage != null);
        assertEquals(Integer.valueOf(0), noToken.stage);

        // The Firebase info shows both links. Its email is still the address of the Firebase
        // login, not the Google account's.
        FirebaseData info = PluginFirebase.getInstance().getFirebaseInfo();
        assertTrue(info.isFirebaseUser && info.isLinkedGoogle && info.isLinkedFacebook);
        assertFalse(info.isLinkedTwitter);
        assertEquals("nia@example.com", info.email);
    }

    /**
     * Starts a plugin Google link and returns its listener at once. Callers either assert a code
     * that arrived synchronously or answer the screen and wait.
     */
    private PluginLinkResult linkWithGoogle() {
        PluginLinkResult result = new PluginLinkResult();
        PluginFirebase.getInstance().linkWithGoogle(result);
        return result;
    }

    @Test
    public void firebasePluginLinkingReportsItsCodes() throws Exception {
        // In the starting state the plugin refuses synchronously with LINK_ERROR_ANONYMOUS and
        // reports no Firebase user.
        assertEquals(Integer.valueOf(AccountLinkErrorCode.LINK_ERROR_ANONYMOUS), linkWithGoogle().code);
        assertFalse(PluginFirebase.getInstance().getFirebaseInfo().isFirebaseUser);

        firebasePlayer("oto@example.com");
        PluginLinkResult linked = linkWithGoogle();
        Host.answerGoogleSignIn(game, "oto@example.com");
        Host.runUntil("the Google link", () -> linked.code != null);
        assertEquals(Integer.valueOf(0), linked.code);
        // The reported name "oto" is the part before the @ of the address used for both the login
        // and the Google sign-in.
        assertEquals("oto", linked.name);
        // A second Google link fails synchronously with LINK_ERROR_ALREADY_LINKED and still
        // reports the current name.
        PluginLinkResult again = linkWithGoogle();
        assertEquals(Integer.valueOf(AccountLinkErrorCode.LINK_ERROR_ALREADY_LINKED), again.code);
        assertEquals("oto", again.name);

        PluginLinkResult facebook = new PluginLinkResult();
        PluginFirebase.getInstance().linkWithFacebook(facebook);
        Host.runUntil("the Facebook link", () -> facebook.code != null);
        // No Facebook login happens in this test, and the plugin's Facebook link ends in
        // LINK_ERROR_LINK_FAILED.
        assertEquals(Integer.valueOf(AccountLinkErrorCode.LINK_ERROR_LINK_FAILED), facebook.code);

        // In the new process the plugin has not been initialised, so the link fails at once with
        // LINK_ERROR_NOT_INIT.
        newProcess();
        PluginLinkResult notInit = new PluginLinkResult();
        PluginFirebase.getInstance().linkWithFacebook(notInit);
        assertEquals(Integer.valueOf(AccountLinkErrorCode.LINK_ERROR_NOT_INIT), notInit.code);
    }

    @Test
    public void achievementsNeedAFirebaseUserAndLinkGoogleFirst() throws Exception {
        initAndLogin();
        // Both achievement calls return false while the session is anonymous.
        assertFalse(GameMiscSingleton.getInstance().achievementsUnlock("ach_first_raid"));
        assertFalse(GameMiscSingleton.getInstance().achievementsShow());

        // Signing out of FirebaseAuth and starting a new process drop the anonymous session before
        // the Firebase login.
        FirebaseAuth.getInstance().signOut();
        newProcess();
        firebasePlayer("ivy@example.com");
        // The unlock returns true and then needs a Google sign-in. Idling the main looper
        // afterwards runs the callbacks queued by answering that sign-in.
        assertTrue(GameMiscSingleton.getInstance().achievementsUnlock("ach_first_raid"));
        Host.answerGoogleSignIn(game, "ivy@example.com");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GameMiscSingleton.getInstance().achievementsShow());
        // The one-element array lets the lambda store the found intent, because captured locals
        // must be effectively final.
        ShadowActivity.IntentForResult[] shown = new ShadowActivity.IntentForResult[1];
        Host.runUntil("the achievements screen", () -> {
            // Every poll drains all activities started for result and keeps the one whose request
            // code is RC_SHOW_ACHIEVEMENTS, since other activities may have been started for
            // result too.
            for (ShadowActivity.IntentForResult r = shadowOf(game).getNextStartedActivityForResult(); r != null;
                 r = shadowOf(game).getNextStartedActivityForResult()) {
                if (r.requestCode == GameMiscSingleton.RC_SHOW_ACHIEVEMENTS) {
                    shown[0] = r;
                }
            }
            return shown[0] != null;
        });
        // The achievements intent lists exactly the unlocked id, which shows that the earlier
        // unlock reached the achievements client.
        assertEquals(Collections.singletonList("ach_first_raid"),
                shown[0].intent.getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED));
    }
}
