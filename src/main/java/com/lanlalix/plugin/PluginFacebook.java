/*
 * Singleton that runs Facebook login and reports the result to one IFacebookListener at a time.
 * init must run first: it creates the CallbackManager and registers the login callback, and
 * onActivityResult must forward the login activity's result to that manager for any callback to
 * fire. login stores the listener and sets a busy flag; success, cancel and error each pass the
 * result to the stored listener, clear it and reset the flag.
 */
package com.lanlalix.plugin;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanlalix.plugin.i.IFacebookListener;
import com.orhanobut.logger.Logger;

import java.util.Arrays;

public class PluginFacebook extends PluginBase {
    private static PluginFacebook instance;
    private CallbackManager callbackManager = null;
    /**
     * Holds the listener of the login in progress; cleared after its single callback so a later
     * login cannot reach it.
     */
    private IFacebookListener m_loginListener = null;
    /**
     * True while a login is in progress; a second login during that time is answered at once with
     * onCancel.
     */
    private boolean m_loggingin = false;

    private PluginFacebook() {

    }
    public static synchronized PluginFacebook getInstance() {
        if (instance == null) {
            instance = new PluginFacebook();
        }
        return instance;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (m_loginListener != null) {
                            m_loginListener.onSuccess(loginResult);
                            m_loginListener = null;
                        }
                        m_loggingin = false;
                        Logger.d("Facebook Login Success.");
                    }

                    @Override
                    public void onCancel() {
                        if (m_loginListener != null) {
                            m_loginListener.onCancel();
                            m_loginListener = null;
                        }
                        m_loggingin = false;
                        Logger.d("Facebook Login Cancel.");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (m_loginListener != null) {
                            m_loginListener.onError(exception);
                            m_loginListener = null;
                        }
                        m_loggingin = false;
                        Logger.d("Facebook Login Failed. Error:" + exception);
                    }
                });
    }

    public void login(IFacebookListener listener) {
        if (m_loggingin) {
            listener.onCancel();
            return;
        }

        m_loginListener = listener;
        m_loggingin = true;
        try {
            // Requests the email and public_profile read permissions. If this call throws, the
            // listener and flag are reset and the caller gets onCancel, so the busy flag does not
            // stay set.
            LoginManager.getInstance().logInWithReadPermissions(
                    this.getActivity(), Arrays.asList("email", "public_profile"));
        }
        catch (Exception e){
            m_loginListener = null;
            m_loggingin = false;
            listener.onCancel();
            Logger.e("Facebook Login with Exception. Exception:" + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before init, callbackManager is null and results are dropped.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
