/*
 * Attaches a Google account to the Firebase user who is already signed in. link stores the
 * callback, marks a request pending and opens the Google sign-in screen set to return an ID token
 * for the app's web client; the host forwards activity results to onActivityResult. There the
 * account is read from the result, turned into a Firebase credential and linked to the current
 * user. The link task then reports through linkSuccess or linkFailed, which both reset the shared
 * state so another link can start.
 */
package com.lanlalix.sdk.module.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.util.Config;
import com.orhanobut.logger.Logger;

public class GooglePlayLink {

    /**
     * Set by link and cleared only after a callback fires; while set, link returns false.
     */
    private boolean m_isLogin = false;
    private IGooglePlayLinkCallBack m_cb = null;
    /**
     * Holds the account between the sign-in result and the asynchronous link completion, whose
     * listener reads it from here.
     */
    private GoogleSignInAccount m_account = null;

    // singleton
    private static GooglePlayLink m_instance;
    public static synchronized GooglePlayLink getInstance()
    {
        if (m_instance == null) {
            synchronized (GooglePlayLink.class) {
                if (m_instance == null) {
                    m_instance = new GooglePlayLink();
                }
            }
        }
        return m_instance;
    }
    // private constructor
    private GooglePlayLink(){

    }

    /**
     * onSuccess gets the Google account that was linked; onFaild carries no reason.
     */
    public interface IGooglePlayLinkCallBack
    {
        public void onSuccess(GoogleSignInAccount account);
        public void onFaild();
    }

    public boolean link(IGooglePlayLinkCallBack callback) {
        return link(callback, LanlalixGame.getInstance().getContext());
    }

    /**
     * Returns false if a link is already pending. Otherwise it launches Google sign-in with
     * request code RC_GOOGLEPLAY_SIGN_IN and returns true. Context must be an Activity.
     */
    public boolean link(IGooglePlayLinkCallBack callback, Context context) {
        if (m_isLogin) {
            Logger.w("a login instance is running!!");
            return false;
        }
        // Marked pending before the screen opens, so a call made while it is showing is refused.
        m_isLogin = true;
        m_cb = callback;
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // The options start from the Games sign-in defaults and add an ID token request for the
        // default_web_client_id string plus email; that ID token is what onActivityResult turns
        // into a Firebase credential.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ((Activity)context).startActivityForResult(signInIntent, Config.RC_GOOGLEPLAY_SIGN_IN);
        return true;
    }

    /**
     * Calls back before resetting the fields; with no callback set it does nothing and the state
     * is kept.
     */
    private void linkSuccess(GoogleSignInAccount account)
    {
        if (m_cb != null) {
            m_cb.onSuccess(account);
            m_isLogin = false;
            m_cb = null;
            m_account = null;
        }
    }

    private void linkFailed()
    {
        if (m_cb != null) {
            m_cb.onFaild();
            m_isLogin = false;
            m_cb = null;
            m_account = null;
        }
    }

    /**
     * Acts only on request RC_GOOGLEPLAY_SIGN_IN, with a link pending and a Firebase user signed in. Any other
     * result is ignored.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == Config.RC_GOOGLEPLAY_SIGN_IN &&
                FirebaseAuth.getInstance().getCurrentUser() != null &&
                m_isLogin == true) {
            if (resultCode == Activity.RESULT_OK) {
                // Read the Google Sign In result, then link it to the current Firebase user
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A failed Google sign-in shows a toast before reporting failure.
                if (result.isSuccess()) {
                    GoogleSignInAccount account = result.getSignInAccount();
                    if (account != null) {
                        m_account = account;
                        // Passes the Google ID token and no access token; the ID token is present
                        // because link requested it.
                        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                        // Linking completes asynchronously, so the callback fires later from this
                        // listener, on success or failure alike.
                        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(credential)
                                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            Logger.d("linkWithCredential:success");
                                            // Reads m_account, which linkSuccess then clears along
                                            // with the callback.
                                            linkSuccess(m_account);
                                        } else {
                                            // If linking fails, display a message to the user.
                                            Logger.w("linkWithCredential:failure", task.getException());
                                            Toast.makeText(LanlalixGame.getInstance().getContext(), "Authentication failed.",
                                                    Toast.LENGTH_SHORT).show();
                                            // A rejected link logs the exception, shows a toast
                                            // and ends with onFaild.
                                            linkFailed();
                                        }
                                    }
                                });
                    } else {
                        // A successful result without an account fails with no toast.
                        linkFailed();
                    }
                } else {
                    // Google Sign In failed
                    Logger.w("google sign in:failure");
                    Toast.makeText(LanlalixGame.getInstance().getContext(), "Google Sign In failed.",
                            Toast.LENGTH_SHORT).show();
                    linkFailed();
                }
            } else {
                // Any result code other than RESULT_OK fails with no toast.
                linkFailed();
            }
        }
    }
}
