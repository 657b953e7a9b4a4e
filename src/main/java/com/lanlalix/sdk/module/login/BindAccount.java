/*
 * Links a stored anonymous account to a Firebase identity. It runs a Firebase login, then posts
 * the stored account id, the Firebase token and the account type to the account host's binding
 * endpoint. An optional loading dialog stays up throughout and is dismissed after each reported
 * outcome. Failures that come after a Firebase success log out of Firebase, except a transport
 * error. A result of -6 reruns work once, guarded by m_isRetry, without showing a new dialog.
 */
package com.lanlalix.sdk.module.login;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.module.loading.SpotsDialog;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class BindAccount {

    private ILoginUserListener m_callback = null;
    private SpotsDialog m_loadingDialog = null;
    private Context m_context;
    private boolean m_isRetry = false;

    public void work(final ILoginUserListener cb, boolean isWithUI, final Context context) {

        m_callback = cb;
        m_context = context;

        if (m_callback == null) {
            Logger.d("m_callback == null!!!");
        }

        if (isWithUI) {
            m_loadingDialog = new SpotsDialog(context);
            m_loadingDialog.show();

        }

        String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        // Only anonymous accounts are bound; any other stored type closes the dialog and reports 9.
        if (accountType.equals("anonymous")) {


            if (!FirebaseLogin.getInstance().login(new FirebaseLogin.IFirebaseLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    bind2backend(token, "firebase", context);

                }

                @Override
                public void onFaild() {
                    m_callback.onFaild(10);
                    closeUI();
                }
            }, context)) {
                closeUI();
                cb.onFaild(9);
            }
        } else {
            closeUI();
            cb.onFaild(9);
        }
    }

    /**
     * Called from work only with firebase, so the email comes from the current Firebase user.
     */
    private void bind2backend(String token, String accountType, final Context context) {


        String email = "???";
        if (accountType.equals("firebase")) {
            email = FirebaseLogin.getInstance().getCurrentUser().getEmail();
        }

        String url = new StringBuffer()
                .append(HostUtil.getAccountHost())
                .append("/binding?")

                .toString();


        Map<String, String> map = new HashMap<>();
        // The account id stored by an earlier login picks which account receives the binding, and
        // it is reused in the result data.
        String aid = Storage.getInstance().getAppData("lanlalix_account_id");
        map.put("aid", aid);
        map.put("token", token);
        map.put("accounttype", accountType);

        String finalEmail = email;
        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String response) {

                JSONObject json = null;
                try {
                    json = JSON.parseObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (json == null) {
                    Logger.d("bind faild!!backend response error!!");
                    logout(context, accountType);
                    m_callback.onFaild(6);
                    closeUI();
                    return;
                }

                int result = json.getIntValue("result");

                if (result == 0) {

                    String outAccountType = json.getString("accounttype");
                    String outToken = json.getString("token");
                    String roleId = Storage.getInstance().getAppData("lanlalix_role_id");
                    String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
                    // The role and device ids come from storage rather than the reply, and isNew
                    // is false for a binding.
                    LoginUserData data = new LoginUserData(aid, roleId, outAccountType, false, outToken, finalEmail, deviceId);

                    LanlalixGame.getInstance().afterSignUp();
                    m_callback.onSuccess(data);
                    closeUI();
                } else {

                    try {
                        // Result 301 logs out of Firebase and reports 11.
                        if (result == 301) {

                            logout(context, accountType);
                            m_callback.onFaild(11);
                            closeUI();
                            return;

                        }

                        // The rerun creates no new dialog; the earlier one, if any, stays
                        // referenced and is dismissed by the rerun's outcome.
                        if (result == -6 && m_isRetry == false) {

                            m_isRetry = true;

                            work(m_callback, false, m_context);
                            return;
                        }

                        logout(context, accountType);
                        m_callback.onFaild(8);
                        closeUI();


                    } catch (Exception e) {
                        // Any exception from the branches above falls back to logout and the
                        // generic code 8.
                        logout(context, accountType);
                        m_callback.onFaild(8);
                        closeUI();
                    }

                }


            }

            // A transport failure reports 7 without logging out of Firebase.
            @Override
            public void onError() {

                Logger.d("bind faild!!http error!!");
                m_callback.onFaild(7);
                closeUI();
            }
        }, map);

    }


    private void closeUI() {
        if (m_loadingDialog != null) {

            m_loadingDialog.dismiss();
        }
    }

    /**
     * Only firebase has a session to end; anonymous and unknown types do nothing.
     */
    private void logout(Context context, String accountType) {
        switch (accountType) {
            case "anonymous":
                break;

            case "firebase":
                FirebaseLogin.getInstance().logout(context);
                break;
        }
    }


}
