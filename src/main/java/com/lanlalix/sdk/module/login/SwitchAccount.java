/*
 * Replaces the account the game is logged into with one signed in through Firebase. work shows an
 * optional loading dialog, checks the stored account type, runs FirebaseLogin and hands the
 * resulting ID token to switch2backend, which posts it to the account host's replaceAccount
 * endpoint. On success the new account and role ids are saved to Storage and a LoginUserData with
 * the assigned server is returned. On a backend failure the Firebase user is signed out, a stage
 * is reported and the dialog closed; result -6 instead restarts the whole flow once.
 */
package com.lanlalix.sdk.module.login;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.module.loading.SpotsDialog;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Java2C;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.Map;

public class SwitchAccount {
    private ILoginUserListener m_callback;
    /**
     * Created only when showLoading is true and never reset, so the retried work call, made with
     * showLoading false, still dismisses the first dialog.
     */
    private SpotsDialog m_loadingDialog = null;
    private Context m_context;
    private boolean m_isRetry = false;           // the -6 retry is done only once

    /**
     * 切换账号
     * @param callback
     * @param showLoading
     *            是否显示加载圈, true: 游戏总会显示加载圈, false: 由游戏自行显示
     */
    public void work(ILoginUserListener callback, boolean showLoading, Context context) {
        // Failure stages: 9 a sign-in is already pending or the stored type cannot switch, 10
        // sign-in failed, 6 unreadable response, 7 HTTP error, 8 backend rejection.
        m_callback = callback;
        m_context = context;
        if (m_callback == null) {
            Logger.d("m_callback == null!!!");
        }
        if(showLoading) {
            m_loadingDialog = new SpotsDialog(m_context);
            m_loadingDialog.show();
        }
        String loginAccountType = Storage.getInstance().getAppData("lanlalix_account_type");
        // Anonymous accounts are switched through Firebase just like firebase ones; every other
        // stored type fails with 9.
        if(loginAccountType.equals("anonymous")) {
            loginAccountType = "firebase";
        }

        if (loginAccountType.equals("firebase")) {
            // login returns false while another Firebase sign-in is pending; that sign-in is left
            // alone and this request fails with 9 at once.
            if (!FirebaseLogin.getInstance().login(new FirebaseLogin.IFirebaseLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    // Only the token is passed on; the dialog stays up until the backend answers.
                    switch2backend(token, "firebase", context);
                }

                @Override
                public void onFaild() {
                    m_callback.onFaild(10);
                    closeUI();
                }
            }, context)) {
                closeUI();
                callback.onFaild(9);
            }
            return;
        }
        closeUI();
        callback.onFaild(9);
    }

    /**
     * Each backend failure below signs the Firebase user out first, so the next switch opens the
     * sign-in screen instead of reusing the rejected user.
     */
    private void switch2backend(String loginToken, final String accountType, final Context context) {
        String userName = "???";

        if (accountType.equals("firebase")) {
            // A Firebase user is present here because FirebaseLogin reports success only after
            // reading a signed-in user.
            userName = FirebaseLogin.getInstance().getCurrentUser().getEmail();
        }

        String destURL = HostUtil.getAccountHost() + "/replaceAccount?";

        Map<String, String> params = getLoginParams();
        params.put("accounttype", accountType);
        params.put("token", loginToken);


        final String finalUserName = userName;
        VolleyUtil.getInstance().commonPostReq(destURL,
                new IHttpListener<String>() {

                    @Override
                    public void onSuccess(String response) {
                        JSONObject json = null;
                        try {
                            // A parse exception is swallowed and leaves json null, so malformed
                            // text and a null parse result both take the stage 6 path.
                            json = JSON.parseObject(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (json == null) {
                            Logger.d("switch faild!!backend response error!!");
                            logout(context, accountType);
                            m_callback.onFaild(6);
                            closeUI();
                        } else {
                            // fastjson's getIntValue gives 0 for an absent key, the same value as
                            // success.
                            int result = json.getIntValue("result");
                            if (result == 0) {
                                // 将aid和uid存入Storage
                                String aid = json.getLong("aid").toString();
                                // The ids are stored before the callback, so Storage already holds
                                // the new account when onSuccess runs.
                                Storage.getInstance().setAppData("lanlalix_account_id", aid, true);
                                String uid = json.getLong("uid").toString();
                                Storage.getInstance().setAppData("lanlalix_role_id", uid, true);


                                // serverInfo describes the server to connect to; its userInfo
                                // array is passed on as JSON text.
                                JSONObject serverInfoJson = json.getJSONObject("serverInfo");
                                String ip = serverInfoJson.getString("ip");
                                int port = serverInfoJson.getIntValue("socketPort");
                                String zone = serverInfoJson.getString("zone");
                                String serverName = serverInfoJson.getString("name");
                                int serverId = serverInfoJson.getIntValue("serverId");
                                int serverState = serverInfoJson.getIntValue("state");
                                JSONArray userInfoJson = serverInfoJson.getJSONArray("userInfo");

                                String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
                                LoginUserData data = new LoginUserData(aid, uid, accountType, false, loginToken,
                                        finalUserName, deviceId, ip, port, zone, serverName, serverId, serverState, userInfoJson.toJSONString());
                                m_callback.onSuccess(data);
                                closeUI();

                            } else {
                                // Example: a first reply of -6 sets m_isRetry and reruns work; no
                                // logout happened, so the Firebase user is still signed in and
                                // login needs no sign-in screen. A second -6 falls through to
                                // logout and stage 8. m_isRetry is never cleared, so one
                                // SwitchAccount object retries at most once.
                                if (result == -6 && !m_isRetry) {               // retry the switch once
                                    m_isRetry = true;
                                    work(m_callback, false, m_context);
                                    return ;
                                }
                                logout(context, accountType);
                                m_callback.onFaild(8);
                                closeUI();
                            }

                        }
                    }

                    @Override
                    public void onError() {
                        Logger.d("switch faild!!http error!!");
                        logout(context, accountType);
                        m_callback.onFaild(7);
                        closeUI();
                    }
                }, params);
    }

    /**
     * Base request parameters come from AnonymousLogin.loginParams. accounttype and token are added
     * to them.
     */
    @Java2C
    private Map<String, String> getLoginParams() {
        return AnonymousLogin.loginParams();
    }

    /**
     * Only firebase has a session to end; anonymous and any other type do nothing.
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

    private void closeUI() {
        if (m_loadingDialog != null) {
            m_loadingDialog.dismiss();
        }
    }
}
