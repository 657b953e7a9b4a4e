package com.lanlalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.vending.billing.InAppBillingService;
import com.anthonycr.grant.PermissionsManager;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.firebase.auth.FirebaseAuth;
import com.lanlalix.main.MainActivity;
import com.lanlalix.main.UnityPlayerActivity;
import com.lanlalix.plugin.PluginAppsFlyer;
import com.lanlalix.plugin.PluginFacebook;
import com.lanlalix.plugin.PluginFirebase;
import com.lanlalix.plugin.PluginManager;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.Pay;
import com.lanlalix.sdk.User;
import com.lanlalix.sdk.i.ILoginListener;
import com.lanlalix.sdk.i.ISdkInitListener;
import com.lanlalix.sdk.module.billing.GoogleBillingManager;
import com.lanlalix.sdk.module.login.FacebookLink;
import com.lanlalix.sdk.module.login.FirebaseLogin;
import com.lanlalix.sdk.module.login.GooglePlayLink;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.util.DeviceUtil;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;

import example.sdkhost.Host;
import example.sdkhost.SdkBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started as a user starts it (launcher, then the Unity player activity), with the
 * backend stand-in running. The classes stay loaded between tests, so each test begins with a new
 * process: the singletons are dropped, stored data is kept only within a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected SdkBackend backend;
    protected ActivityController<UnityPlayerActivity> gameController;
    protected UnityPlayerActivity game;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Before
    public void startApp() throws Exception {
        backend = SdkBackend.start();
        // A new install: nobody is signed in (Firebase, Google) and nothing is owned.
        FirebaseAuth.getInstance().signOut();
        zzp.zzd(RuntimeEnvironment.getApplication()).clear();
        InAppBillingService.paid = false;
        InAppBillingService.owned.clear();
        newProcess();
        Host.installGooglePlayBilling();
        Robolectric.buildActivity(MainActivity.class).setup();
        gameController = Host.launchNext(UnityPlayerActivity.class);
        game = gameController.get();
    }

    /**
     * What a restart of the app's process clears: the singletons of the app and of the stand-ins
     * it holds; stored data stays.
     */
    protected static void newProcess() throws Exception {
        if (VolleyUtil.getInstance().defaultQueue() != null) {
            VolleyUtil.getInstance().defaultQueue().stop();
        }
        for (Class<?> c : new Class<?>[]{LanlalixGame.class, Account.class, Storage.class, Pay.class, User.class,
                GoogleBillingManager.class, FirebaseLogin.class, FacebookLink.class, GooglePlayLink.class,
                VolleyUtil.class, PluginManager.class, PluginAppsFlyer.class, PluginFirebase.class,
                PluginFacebook.class, PermissionsManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // The IP lookup's state starts afresh too.
        Field ip = DeviceUtil.class.getDeclaredField("m_ip");
        ip.setAccessible(true);
        ip.set(null, "0");
        Field ipListener = DeviceUtil.class.getDeclaredField("ipInitListener");
        ipListener.setAccessible(true);
        ipListener.set(null, null);
        Host.startProcess();
    }

    /** The SDK's init answer: 0 for onSuccess, else the error code. */
    public static class InitResult implements ISdkInitListener {
        public Integer code;
        public boolean policyAsked;

        @Override
        public void onSuccess() {
            code = 0;
        }

        @Override
        public void onError(int error) {
            code = error;
        }

        @Override
        public void onRequestPolicy() {
            policyAsked = true;
        }
    }

    /**
     * sdkInitialize as the game calls it; the user accepts the policy when asked and grants the
     * permissions.
     */
    protected InitResult initSdk(Activity activity) {
        final InitResult result = new InitResult();
        LanlalixGame.getInstance().sdkInitialize(activity, result);
        if (result.policyAsked) {
            LanlalixGame.getInstance().responsePolicy(true);
        }
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            Host.answerPermissions(activity, true);
        }
        Host.runUntil("the SDK's init", () -> result.code != null);
        return result;
    }

    /** What the game's login callback receives. */
    public static class LoginResult implements ILoginListener {
        public LoginUserData user;
        public LoginUserData bound;
        public LoginUserData switched;
        public boolean switchReported;
        public final List<Integer> errors = new ArrayList<>();

        @Override
        public void onSuccess(LoginUserData userData) {
            user = userData;
        }

        @Override
        public void onBindAccount(LoginUserData userData) {
            bound = userData;
        }

        @Override
        public void onSwitchAccount(LoginUserData userData) {
            switched = userData;
            switchReported = true;
        }

        @Override
        public void onError(int code) {
            errors.add(code);
        }
    }

    /**
     * Inits the SDK, sets the login callback and logs in, waiting for the login's answer.
     */
    protected LoginResult initAndLogin() {
        initSdk(game);
        final LoginResult result = new LoginResult();
        LanlalixGame.getInstance().setLoginCallback(result);
        LanlalixGame.getInstance().login();
        Host.runUntil("the login", () -> result.user != null || !result.errors.isEmpty());
        return result;
    }
}
