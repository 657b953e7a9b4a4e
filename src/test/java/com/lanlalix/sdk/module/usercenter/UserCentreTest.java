/*
 * Drives ProfileActivity, the user centre, as a player would, on top of the SDK and the test
 * backend. showUserCenter returns false and starts a login when nobody is logged in, and true when
 * someone is, after which Host.launchNext builds the ProfileActivity it started. Tests then press
 * bind or switch, answer the sign-in screen with Host, and wait until the LoginResult or the
 * screen shows the outcome; a green snackbar reports success and a red one failure.
 */
package com.lanlalix.sdk.module.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlalix.AppTestCase;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.util.Storage;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user centre (ProfileActivity) as the player sees and uses it.
 */
public class UserCentreTest extends AppTestCase {

    private static String text(ProfileActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the ImageView's drawable was made from, which tells the anonymous and
     * mail icons apart.
     */
    private static int imageOf(ProfileActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The snackbar's text sits directly in the bar, so its parent's ColorDrawable gives the bar's
     * colour; the text itself must be white.
     */
    private static int snackbarColour(ProfileActivity screen) {
        View bar = (View) screen.findViewById(R.id.snackbar_text).getParent();
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.snackbar_text)).getCurrentTextColor());
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    @Test
    public void withoutALoginTheUserCentreStartsOne() {
        initSdk(game);
        LoginResult result = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(result);
        assertFalse(LanlalixGame.getInstance().showUserCenter());
        Host.runUntil("the login", () -> result.user != null);
        // Drains every activity started so far and checks that none is ProfileActivity: without a
        // login only the login runs, and the centre doesn't open after it.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null
                    || !ProfileActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void anAnonymousPlayerBindsAndTheScreenTurnsIntoTheFirebaseOne() {
        LoginResult login = initAndLogin();
        assertTrue(LanlalixGame.getInstance().showUserCenter());
        ProfileActivity screen = Host.launchNext(ProfileActivity.class).get();
        assertEquals(game.getString(R.string.anonymous), text(screen, R.id.user_name));
        // The account line shows the aid after "uid:".
        assertEquals("uid:" + login.user.aid, text(screen, R.id.account));
        assertEquals(R.drawable.anon_user_48dp, imageOf(screen, R.id.user_profile_picture));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_bind).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_switch).getVisibility());
        // INVISIBLE, not GONE: the account-source icon keeps its space while there is nothing to
        // show.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.user_from).getVisibility());

        screen.findViewById(R.id.txt_bind).performClick();
        Host.answerSignInScreen(screen, "lea@example.com");
        // The test waits until login.bound is set by the bind's callback.
        Host.runUntil("the bind", () -> login.bound != null);
        assertEquals(0xFF31C27C, snackbarColour(screen));
        assertEquals(game.getString(R.string.bind_account_success), text(screen, R.id.snackbar_text));
        // After a successful bind the bind layout is taken out of the view tree, not just hidden.
        assertNull(screen.findViewById(R.id.bind_layout));
        assertEquals("lea@example.com", text(screen, R.id.txt_mail));
        // The user name shown is the part of the mail before "@".
        assertEquals("lea", text(screen, R.id.user_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_from).getVisibility());
        assertEquals(R.drawable.mail_48px, imageOf(screen, R.id.user_from));

        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedBindShowsARedSnackbar() {
        initAndLogin();
        LanlalixGame.getInstance().showUserCenter();
        ProfileActivity screen = Host.launchNext(ProfileActivity.class).get();
        // Stopping the backend after the screen is up makes the bind fail, which shows a red
        // snackbar and keeps the bind layout.
        backend.stop();
        screen.findViewById(R.id.txt_bind).performClick();
        Host.answerSignInScreen(screen, "ana@example.com");
        Host.runUntil("the bind's failure", () -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(0xFFFF0000, snackbarColour(screen));
        assertEquals(game.getString(R.string.bind_account_faild), text(screen, R.id.snackbar_text));
        assertNotNull(screen.findViewById(R.id.bind_layout));
    }

    @Test
    public void switchingAsksFirstThenClosesTheScreen() {
        LoginResult login = initAndLogin();
        LanlalixGame.getInstance().showUserCenter();
        ProfileActivity screen = Host.launchNext(ProfileActivity.class).get();

        screen.findViewById(R.id.txt_switch).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.switch_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Cancelling the warning leaves the screen open.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.txt_switch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.answerSignInScreen(screen, "tam@example.com");
        // The switch goes through the sign-in screen; afterwards the account type firebase is
        // reported, stored in Storage, and the screen finishes.
        Host.runUntil("the switch", () -> login.switchReported);
        assertEquals("firebase", login.switched.accountType);
        assertEquals("firebase", Storage.getInstance().getAppData("lanlalix_account_type"));
        assertTrue(screen.isFinishing());
    }
}
