/*
 * Links a Facebook access token to the Firebase user who is signed in now, as a process-wide
 * singleton. m_isLogin allows one link at a time: a call made while one is pending returns false
 * and starts nothing. The completion listener reports through linkSuccess or linkFailed. When a
 * callback is stored, each of them calls it once, then clears the busy flag, the callback and the
 * token so the next link can start.
 */
package com.lanlalix.sdk.module.login;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.lanlalix.sdk.LanlalixGame;
import com.orhanobut.logger.Logger;

public class FacebookLink {

    static private FacebookLink m_instance;

    static public synchronized FacebookLink getInstance() {

        if (m_instance == null) {
            synchronized (FacebookLink.class) {
                if (m_instance == null) {
                    m_instance = new FacebookLink();
                }
            }
        }
        return m_instance;
    }

    private FacebookLink() {

    }

    public interface IFacebookLoginCallBack {

        void onSuccess(String token);

        void onFaild();

    }

    private boolean m_isLogin = false;
    private IFacebookLoginCallBack m_cb = null;
    private String m_token = "";

    /**
     * Uses the SDK's stored context.
     */
    public boolean link(final IFacebookLoginCallBack cb, String token) {
        return link(cb, LanlalixGame.getInstance().getContext(), token);

    }

    public boolean link(final IFacebookLoginCallBack cb, Context context, String token) {
        if (m_isLogin) {
            Logger.w("a login instance is running!!");
            return false;
        }
        m_isLogin = true;
        m_cb = cb;
        m_token = token;
        AuthCredential credential = FacebookAuthProvider.getCredential(token);

        // getCurrentUser is dereferenced directly, so a Firebase user must be signed in before
        // linking.
        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.d("linkWithCredential:success");
                            linkSuccess(m_token);
                        } else {
                            // If linking fails, display a message to the user.
                            Logger.w("linkWithCredential:failure", task.getException());
                            // The failure toast uses the SDK context, not the context passed to
                            // link.
                            Toast.makeText(LanlalixGame.getInstance().getContext(), "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            linkFailed();
                        }
                    }
                }
        );
        // true only means the link was started; the result arrives later through the callback.
        return true;
    }

    private void linkSuccess(String token) {
        if (m_cb != null) {
            m_cb.onSuccess(token);
            // The busy flag is cleared only after the callback returns, so a link started from
            // inside onSuccess is refused.
            m_isLogin = false;
            m_cb = null;
            m_token = "";
        }
    }

    private void linkFailed() {
        if (m_cb != null) {
            m_cb.onFaild();
            m_isLogin = false;
            m_cb = null;
            m_token = "";
        }
    }




}
