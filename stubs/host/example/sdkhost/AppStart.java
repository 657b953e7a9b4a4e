package example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lanlalix.harbingers.gp.R;

import com.lanlalix.main.MainActivity;
import com.lanlalix.main.UnityPlayerActivity;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.i.ILoginListener;
import com.lanlalix.sdk.i.ISdkInitListener;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.module.usercenter.PolicyDialog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in its host, Robolectric (README: mvn -B test -Dtest=AppStart): the launcher
 * runs, then the Unity player activity; it prints what shows and the app's log. Then it does what
 * the game's scripts do: init the SDK (accepting the policy), log in and print the user's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        SdkBackend backend = SdkBackend.start();
        try {
            Host.startProcess();
            Host.installGooglePlayBilling();
            Robolectric.buildActivity(MainActivity.class).setup();
            final UnityPlayerActivity game = Host.launchNext(UnityPlayerActivity.class).get();
            UnityPlayer player = (UnityPlayer) shadowOf(game).getContentView();
            System.out.println("== On top: " + game.getClass().getName());
            System.out.println("== It shows: " + ((TextView) player.getChildAt(0)).getText());

            // The game scripts' part: init the SDK, show the policy when asked, log in.
            final boolean[] ready = {false};
            LanlalixGame.getInstance().sdkInitialize(game, new ISdkInitListener() {
                @Override
                public void onSuccess() {
                    ready[0] = true;
                }

                @Override
                public void onError(int code) {
                    throw new AssertionError("SDK init failed: " + code);
                }

                @Override
                public void onRequestPolicy() {
                    new PolicyDialog(game).addListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LanlalixGame.getInstance().responsePolicy(which == DialogInterface.BUTTON_POSITIVE);
                        }
                    }).show();
                }
            });
            System.out.println("== The policy dialog shows; the user accepts it and grants the permissions.");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
            Host.answerPermissions(game, true);
            Host.runUntil("the SDK's init", () -> ready[0]);

            final LoginUserData[] user = {null};
            LanlalixGame.getInstance().setLoginCallback(new ILoginListener() {
                @Override
                public void onSuccess(LoginUserData userData) {
                    user[0] = userData;
                }

                @Override
                public void onBindAccount(LoginUserData userData) {
                }

                @Override
                public void onSwitchAccount(LoginUserData userData) {
                }

                @Override
                public void onError(int code) {
                    throw new AssertionError("login failed: " + code);
                }
            });
            LanlalixGame.getInstance().login();
            Host.runUntil("the login", () -> user[0] != null);
            System.out.println("== Logged in: " + JSON.toJSONString(user[0]));
        } finally {
            backend.stop();
        }
    }
}
