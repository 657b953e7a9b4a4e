/*
 * Holds the signed-in account state for the SDK as a process-wide singleton and runs the login,
 * switch, bind and link flows. init must run before getUserData returns anything but null, because
 * it loads the stored account id. login chooses anonymous or auto login from the stored account
 * type, while switch and bind hand off to their module classes and are finished through
 * onSwitchComplete or onBindComplete. The m_isLogining flag keeps login, switch and bind from
 * overlapping, and results reach the game through the listener given to setCallback.
 */
package com.lanlalix.sdk;

import android.content.Context;

import com.lanlalix.sdk.i.ILoginListener;
import com.lanlalix.sdk.module.login.AnonymousLoginDialog;
import com.lanlalix.sdk.module.login.AutoLoginDialog;
import com.lanlalix.sdk.module.login.BindAccount;
import com.lanlalix.sdk.module.login.FirebaseLogin;
import com.lanlalix.sdk.module.login.ILinkUserListener;
import com.lanlalix.sdk.module.login.ILoginUserListener;
import com.lanlalix.sdk.module.login.LinkAccount;
import com.lanlalix.sdk.module.login.LoginUserData;
import com.lanlalix.sdk.module.login.SwitchAccount;
import com.lanlalix.sdk.util.Storage;
import com.orhanobut.logger.Logger;

public class Account {
    private String m_account;
    private String m_token;
    private boolean m_isNew;
    /**
     * Game-facing listener; it is called without a null check, so setCallback has to run before
     * any login, bind or switch result arrives.
     */
    private ILoginListener m_callback;
    private boolean m_init; // Account init is complete
    /**
     * Set only by a successful login; isLogin needs it as well as a non-empty account id, so an id
     * loaded by init alone does not count as logged in.
     */
    private boolean m_loggedin;
    /**
     * Busy flag shared by login, switchAccount and bindAccount; set when a flow starts and cleared
     * by the login listeners or by onBindComplete and onSwitchComplete.
     */
    private boolean m_isLogining;

    public static final String ACCOUNT_TYPE_ANONYMOUS = "anonymous";
    public static final String ACCOUNT_TYPE_FIREBASE = "firebase";

    private static Account m_instance;


    private Account() {
        m_account = "";
        m_token = "";
        m_isNew = false;
        m_isLogining = false;
        m_callback = null;
        m_init = false;
        m_loggedin = false;
    }

    public static synchronized Account getInstance() {
        if (m_instance != null) {
            return m_instance;
        }
        synchronized (Account.class) {
            if (m_instance == null) {
                m_instance = new Account();
            }
        }
        return m_instance;
    }

    public void setCallback(ILoginListener callback) {
        m_callback = callback;
    }

    public void init() {
        // Loads only the last stored account id; token and isNew keep their defaults until a login
        // completes.
        m_account = Storage.getInstance().getAppData("lanlalix_account_id");
        m_init = true;
    }

    public void login() {
        // A second call while a flow is running fails at once with code 9 instead of opening
        // another dialog.
        if (m_isLogining) {
            m_callback.onError(9);
            Logger.i("a login instance is running");
            return;
        }
        final String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        m_isLogining = true;
        // Any stored type other than anonymous, including firebase, goes to auto login with that
        // type passed as the channel id.
        if (accountType.equals(ACCOUNT_TYPE_ANONYMOUS)) {
            loginAnonymous();
        } else {
            loginAuto(accountType);
        }
    }

    private void loginAnonymous() {
        Logger.i("Anonymous Login");
        final AnonymousLoginDialog dialog = new AnonymousLoginDialog(LanlalixGame.getInstance().getContext());
        dialog.start(new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData userData) {
                // Only the first success while the flag is set is applied; a later success is
                // ignored and does not stop the dialog again.
                if (m_isLogining) {
                    m_isLogining = false;
                    m_account = userData.aid;
                    m_token = userData.token;
                    m_isNew = userData.isNew;
                    m_loggedin = true;
                    m_callback.onSuccess(userData);
                    dialog.stop();
                }
            }

            @Override
            public void onFaild(int errorCode) {
                if (m_isLogining) {
                    m_isLogining = false;
                }
                // Failure stops the dialog and reports the code even if the flow was no longer
                // marked as running.
                dialog.stop();
                m_callback.onError(errorCode);
            }

            @Override
            public void onInterrupt() {

            }
        });
    }

    /**
     * Handles results the same way as loginAnonymous, but the dialog is given the stored account
     * type as its channel id.
     */
    private void loginAuto(final String channelId) {
        Logger.i("Auto Channel Login");
        final AutoLoginDialog dialog = new AutoLoginDialog(LanlalixGame.getInstance().getContext());
        dialog.start(new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData userData) {
                if (m_isLogining) {
                    m_isLogining = false;
                    m_account = userData.aid;
                    m_token = userData.token;
                    m_isNew = userData.isNew;
                    m_loggedin = true;
                    m_callback.onSuccess(userData);
                    dialog.stop();
                }
            }

            @Override
            public void onFaild(int errorCode) {
                if (m_isLogining) {
                    m_isLogining = false;
                }
                dialog.stop();
                m_callback.onError(errorCode);
            }

            @Override
            public void onInterrupt() {

            }
        }, channelId);
    }

    public void switchAccount(ILoginUserListener listener) {
        switchAccount(listener, LanlalixGame.getInstance().getContext());
    }

    public void switchAccount(ILoginUserListener listener, Context context) {
        if (m_isLogining) {
            listener.onFaild(9);
            Logger.i("a login instance is running");
            return;
        }
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        // A firebase session is signed out before the switch flow starts.
        if (accountType.equals(ACCOUNT_TYPE_FIREBASE)) {
            FirebaseLogin.getInstance().logout(context);
        }
        // Set after the logout; in this class it is cleared only by onSwitchComplete.
        m_isLogining = true;
        SwitchAccount sa = new SwitchAccount();
        sa.work(listener, true, context);
    }

    public void bindAccount(ILoginUserListener listener) {
        bindAccount(listener, LanlalixGame.getInstance().getContext());
    }

    public void bindAccount(ILoginUserListener listener, Context context) {
        if (m_isLogining) {
            listener.onFaild(9);
            Logger.i("a login instance is running");
            return;
        }
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        // Only anonymous accounts may bind; any other type fails with code 9 without setting the
        // busy flag.
        if (accountType.equals(Account.ACCOUNT_TYPE_ANONYMOUS)) {
            m_isLogining = true;
            BindAccount ba = new BindAccount();
            ba.work(listener, true, context);
        } else {
            listener.onFaild(9);
            Logger.i("anonymous account can bind");
        }
    }

    public void linkAccount(ILinkUserListener listener, String channelId) {
        linkAccount(listener, channelId, LanlalixGame.getInstance().getContext());
    }

    /**
     * Unlike switch and bind, linking neither checks nor sets the busy flag; anonymous accounts
     * are rejected, and other accounts pass an empty string as user data.
     */
    public void linkAccount(ILinkUserListener listener, String channelId, Context context) {
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        if (accountType.equals(ACCOUNT_TYPE_ANONYMOUS)) {
            listener.onFaild(9);
            Logger.i("anonymous can't link");
            return;
        }
        LinkAccount la = new LinkAccount();
        la.work(listener, channelId, true, context, "");
    }

    public void linkAccount(ILinkUserListener listener, String channelId, String userData) {
        linkAccount(listener, channelId, LanlalixGame.getInstance().getContext(), userData);
    }

    public void linkAccount(ILinkUserListener listener, String channelId, Context context, String userData) {
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        if (accountType.equals(ACCOUNT_TYPE_ANONYMOUS)) {
            listener.onFaild(9);
            Logger.i("anonymous can't link");
            return;
        }
        LinkAccount la = new LinkAccount();
        la.work(listener, channelId, true, context, userData);
    }

    public String getCurrnetAccount() {
        return m_account;
    }

    public String getCurrentToken() {
        return m_token;
    }

    /**
     * Example: if init loads a stored id but no login has succeeded yet, this returns false
     * because m_loggedin is still false.
     */
    public boolean isLogin() {
        return (null != m_account && !m_account.isEmpty() && m_loggedin);
    }

    /**
     * Clears the busy flag first; a null result stops there without notifying the callback,
     * otherwise the new id and token replace the current ones.
     */
    public void onBindComplete(LoginUserData data) {
        m_isLogining = false;
        if (null == data) {
            return;
        } else {
            m_account = data.aid;
            m_token = data.token;
            m_callback.onBindAccount(data);
        }
    }

    /**
     * Unlike onBindComplete, the callback is notified even for null data, in which case the
     * previous account id and token are kept.
     */
    public void onSwitchComplete(LoginUserData data) {
        m_isLogining = false;
        if (null != data) {
            m_account = data.aid;
            m_token = data.token;
        }
        m_callback.onSwitchAccount(data);
    }

    /**
     * Combines the in-memory account, token and isNew flag with the device id, account type and
     * role id read from storage at call time.
     */
    public LoginUserData getUserData() {
        if (!m_init) {
            return null;
        }
        String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        String roleId = Storage.getInstance().getAppData("lanlalix_role_id");

        return new LoginUserData(m_account, roleId, accountType, m_isNew, m_token, "", deviceId);
    }
}
