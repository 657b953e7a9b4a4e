package com.lanlalix.sdk.module.login;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lanlalix.sdk.module.loading.SpotsDialog;
import com.lanlalix.sdk.util.Storage;
import com.orhanobut.logger.Logger;

/**
 * Links one extra provider per call to work(). The loading dialog is closed before the listener is
 * notified.
 */
public class LinkAccount {
    private ILinkUserListener m_callback;
    private SpotsDialog m_loadingDialog = null;
    private Context m_context;
    private boolean m_isRetry = false;

    /**
     * 链接账户
     * @param callback
     * @param accountType 目标AccountType
     * @param showLoading
     *            是否显示加载圈, true: 游戏总会显示加载圈, false: 由游戏自行显示
     */
    public void work(ILinkUserListener callback, String accountType, boolean showLoading, Context context, String fbToken) {
        // fbToken is used only on the Facebook path.
        m_callback = callback;
        m_context = context;
        if (m_callback == null) {
            Logger.d("m_callback == null!!!");
        }
        if(showLoading) {
            m_loadingDialog = new SpotsDialog(m_context);
            m_loadingDialog.show();
        }
        String storedAccountType = Storage.getInstance().getAppData("lanlalix_account_type");

        // Linking applies only while the stored login type is Firebase. For any other type the
        // dialog is closed and 9 is reported.
        if (!storedAccountType.equals("firebase")) {
            closeUI();
            m_callback.onFaild(9);
            return;
        }

        // accountType is a Firebase provider id, "google.com" or "facebook.com". Any other value
        // returns without a callback.
        if (accountType.equals("google.com"))
            GooglePlayLink.getInstance().link(new GooglePlayLink.IGooglePlayLinkCallBack() {
                @Override
                public void onSuccess(GoogleSignInAccount account) {
                    closeUI();
                    m_callback.onSuccess(new LinkUserData("google.com", account));
                }

                @Override
                public void onFaild() {
                    closeUI();
                    // Every provider failure is reported as stage 0.
                    m_callback.onFaild(0);
                }
            });
        else if (accountType.equals("facebook.com"))
            FacebookLink.getInstance().link(new FacebookLink.IFacebookLoginCallBack() {
                @Override
                public void onSuccess(String chanToken) {
                    closeUI();
                    m_callback.onSuccess(new LinkUserData("facebook.com", chanToken));
                }

                @Override
                public void onFaild() {
                    closeUI();
                    m_callback.onFaild(0);
                }
            }, fbToken);
    }

    private void closeUI() {
        if (m_loadingDialog != null) {
            m_loadingDialog.dismiss();
        }
    }
}
