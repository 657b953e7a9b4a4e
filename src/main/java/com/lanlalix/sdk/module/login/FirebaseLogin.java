/*
 * Runs one Firebase sign-in at a time and hands the caller a freshly fetched ID token. login
 * stores the callback and a pending flag, then either uses the user FirebaseAuth already holds or
 * opens the FirebaseUI sign-in screen. The host must pass activity results to onActivityResult,
 * which settles the pending request. When a callback is set, success and failure each call it once
 * and then clear the flag and callback so a new login can start.
 */
package com.lanlalix.sdk.module.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.util.Config;
import com.orhanobut.logger.Logger;

import java.util.Arrays;

public class FirebaseLogin {
    /**
     * True from login until a result is delivered; while true, login refuses new requests and
     * onActivityResult acts on the sign-in request code.
     */
    private boolean m_isLogin = false;
    private IFirebaseLoginCallBack m_cb = null;

    // singleton
    private static FirebaseLogin m_instance;
    public static synchronized FirebaseLogin getInstance()
    {
        if (m_instance == null) {
            synchronized (FirebaseLogin.class) {
                if (m_instance == null) {
                    m_instance = new FirebaseLogin();
                }
            }
        }
        return m_instance;
    }
    // private constructor
    private FirebaseLogin(){

    }

    /**
     * onSuccess receives a Firebase ID token; onFaild covers a failed or cancelled sign-in screen
     * as well as a failed token fetch.
     */
    public interface IFirebaseLoginCallBack
    {
        public void onSuccess(String token);
        public void onFaild();
    }

    /**
     * Uses the context held by LanlalixGame; the rules of the two-argument overload apply to it.
     */
    public boolean login(FirebaseLogin.IFirebaseLoginCallBack cb) {
        return login(cb, LanlalixGame.getInstance().getContext());
    }

    /**
     * Returns false if a sign-in is already pending, and cb is then not used. Otherwise returns
     * true and the result arrives later through cb. An already signed-in Firebase user skips the
     * sign-in screen. Without one, context must be an Activity, because the screen is started from
     * it with request code RC_FIREBASE_SIGN_IN, which onActivityResult matches.
     */
    public boolean login(FirebaseLogin.IFirebaseLoginCallBack cb, Context context) {
        if (m_isLogin == true) {
            Logger.w("a login instance is running!!");
            return false;
        }
        // Both are set before branching, because with a signed-in user loginSuccess reads m_cb
        // right away.
        m_isLogin = true;
        m_cb = cb;
        // Initializes the default FirebaseApp that FirebaseAuth.getInstance below relies on.
        FirebaseApp.initializeApp(context);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            loginSuccess(user);
        } else {
            ((Activity)context).startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setIsSmartLockEnabled(false)
                            .setAvailableProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.EmailBuilder().build(),
                                    new AuthUI.IdpConfig.GoogleBuilder().build(),
                                    new AuthUI.IdpConfig.FacebookBuilder().build()))
                            .setLogo(LanlalixGame.getInstance().getLogo())
                            .setTosAndPrivacyPolicyUrls(context.getResources().getString(R.string.tos_url), context.getResources().getString(R.string.pp_url))
                            .build(),
                    Config.RC_FIREBASE_SIGN_IN);
        }
        return true;
    }

    private void loginSuccess(FirebaseUser user)
    {
        if (m_cb != null) {
            // Passing true makes Firebase fetch a new ID token instead of returning a cached one;
            // the listener runs asynchronously when the fetch ends.
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        GetTokenResult tokenResult = task.getResult();
                        // The callback runs before the state is cleared, so a login started from
                        // inside onSuccess gets false.
                        m_cb.onSuccess(tokenResult.getToken());
                        m_isLogin = false;
                        m_cb = null;
                    } else {
                        loginFaild();
                    }
                }
            });
        }
    }

    /**
     * Does nothing once the callback has been cleared, so a late second failure cannot call back
     * twice.
     */
    private void loginFaild()
    {
        if (m_cb != null) {
            m_cb.onFaild();
            m_isLogin = false;
            m_cb = null;
        }
    }

    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Other request codes, and results arriving with no login pending, are ignored, so every
        // activity result can be forwarded here.
        if (reqCode == Config.RC_FIREBASE_SIGN_IN && m_isLogin == true) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
			if (resultCode == Activity.RESULT_OK) {
				// RESULT_OK alone is not enough; the user is read back from FirebaseAuth and a
				// missing user counts as failure.
				FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				if (user != null) {
                    Logger.d("firebase login success uid=%s", user.getUid());
                    loginSuccess(user);
                } else {
                    if(response != null) {
                        Logger.d("firebase login faild resultCode=%d errno=%d", resultCode, response.getError().getErrorCode());
                    } else {
                        Logger.d("firebase login faild resultCode=%d response == null", resultCode);
                    }
                    loginFaild();
                }
			} else {
                // Any other result code, such as the user leaving the screen, ends the login with
                // onFaild.
                loginFaild();
            }
        }
    }

    /**
     * context is not used, and m_isLogin is untouched, so signing out does not end a pending
     * login.
     */
    public void logout(Context context) {
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().signOut();
            Logger.i("Firebase User Logout.");
        }
    }

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }
}
