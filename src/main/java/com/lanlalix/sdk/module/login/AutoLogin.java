/*
 * Runs a login for a firebase or anonymous account type through a small state machine. First comes
 * a third-party step (Firebase sign-in, skipped for anonymous), then a backend POST to the account
 * host. login, stop and the reply handlers all share m_state; once it reaches Finish, later
 * replies are ignored and stop does nothing. A backend result of 1 repeats the whole login once,
 * since m_isRetry is set and never cleared. On success the ids are stored and the caller receives
 * login data built from the reply's server info.
 */
package com.lanlalix.sdk.module.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.StringRequest;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Java2C;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.Map;

public class AutoLogin {

    private ILoginUserListener m_callback = null;
    private StringRequest m_request = null;

    /**
     * Init comes before any login, ThirdPatyLogin waits on Firebase, BackendLogin waits on the
     * POST, and Finish means an outcome has been reported.
     */
    private enum EState {

        Init,
        ThirdPatyLogin,
        BackendLogin,
        Finish

    }

    private EState m_state = EState.Init;


    private String m_accountType = "";
    private boolean m_isRetry = false;


    public void login(final ILoginUserListener cb, String accountType) {
        m_accountType = accountType;
        m_state = EState.ThirdPatyLogin;
        m_callback = cb;
        // A type other than firebase or anonymous leaves the state at ThirdPatyLogin and reports
        // nothing.
        if (accountType.equals("firebase")) {
            //firebase login
            if (!FirebaseLogin.getInstance().login(new FirebaseLogin.IFirebaseLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    login2Backend(token);
                }

                @Override
                public void onFaild() {
                    m_state = EState.Finish;
                    cb.onFaild(10);
                }
            })) {
                // A false return means FirebaseLogin did not start a login, which reports 9; a
                // login that starts and later fails reports 10 instead.
                m_state = EState.Finish;
                cb.onFaild(9);
            }

        } else if (accountType.equals("anonymous")) {
            login2Backend("");
        }

    }


    /**
     * Once Finish is reached it returns. Otherwise it cancels any backend request, marks Finish
     * and reports onInterrupt.
     */
    public void stop() {
        if (m_state == EState.Finish) {
            return;
        }
        if (m_state == EState.ThirdPatyLogin) {

        } else if (m_state == EState.BackendLogin) {

            if (m_request != null) {

                m_request.cancel();
            }
        }
        m_state = EState.Finish;
        m_callback.onInterrupt();

    }

    private void login2Backend(String token) {

        // A Firebase success that arrives after stop is dropped here.
        if (m_state == EState.Finish) {
            return;
        }


        String email = "";
        String nickName = "";
        String providerId = "";
        // For anonymous, email holds the localized anonymous label; for firebase, the current
        // user's email, and nickname and providers are filled as well; any other type gets a
        // placeholder.
        switch (m_accountType) {
            case "anonymous":
                email = LanlalixGame.getInstance().getContext().getString(R.string.anonymous);
                break;

            case "firebase":
                email = FirebaseLogin.getInstance().getCurrentUser().getEmail();
                nickName = FirebaseLogin.getInstance().getCurrentUser().getDisplayName();
                providerId = FirebaseLogin.getInstance().getCurrentUser().getProviderId();
                break;
            default:
                email = "???";
                break;

        }

        String url = new StringBuffer()
                .append(HostUtil.getAccountHost())
                .append("/accountLogin?")

                .toString();

        // The base parameters name the app, device and account type, and the token is empty for
        // anonymous logins.
        Map<String, String> map = getLoginParams();
        String deviceID = Storage.getInstance().getAppData("lanlalix_device_id");
        map.put("token", token);
        map.put("email", email);

        map.put("nickname", nickName);
        map.put("providers", providerId);

        // The state changes before the request is sent, so from this point stop cancels the
        // request.
        m_state = EState.BackendLogin;
        // The display name reported on success is the email value chosen above.
        String displayName = email;
        m_request = VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (m_state == EState.Finish) {
                    return;
                }


                JSONObject json = null;
                try {
                    json = JSON.parseObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (json == null) {
                    Logger.d("login faild!!backend response error!!");
                    m_state = EState.Finish;
                    m_callback.onFaild(6);
                    return;
                }

                int result = json.getIntValue("result");

                if (result == 0) {
                    String aid = json.getLong("aid").toString();
                    Storage.getInstance().setAppData("lanlalix_account_id", aid, true);
                    String uid = json.getLong("uid").toString();
                    Storage.getInstance().setAppData("lanlalix_role_id", uid, true);
                    boolean isNew = json.getIntValue("isNew") == 1;
                    String token = json.getString("token");
                    JSONObject serverInfoJSON = json.getJSONObject("serverInfo");
                    String socketAddress = serverInfoJSON.getString("ip");
                    int port = serverInfoJSON.getIntValue("socketPort");
                    String zone = serverInfoJSON.getString("zone");
                    String serverName = serverInfoJSON.getString("name");
                    int serverId = serverInfoJSON.getIntValue("serverId");
                    int serverState = serverInfoJSON.getIntValue("state");
                    JSONArray roleArray = serverInfoJSON.getJSONArray("userInfo");
                    Logger.i("ServerId:" + serverId + " ServerName " + serverName + " Ip: " + socketAddress + " Port: " + port + " Zone: " + zone);
                    LoginUserData data = new LoginUserData(aid, uid, m_accountType, isNew, token, displayName, deviceID, socketAddress, port, zone, serverName, serverId, serverState, roleArray.toJSONString());

                    // Finish is set before onSuccess, so a stop called from inside the callback is
                    // ignored.
                    m_state = EState.Finish;
                    m_callback.onSuccess(data);

                } else if (result == 1 && m_isRetry == false) {

                    // Result 1 restarts the whole flow once, including the Firebase step, with the
                    // same callback and account type.
                    m_isRetry = true;
                    login(m_callback, m_accountType);

                } else {

                    m_state = EState.Finish;
                    m_callback.onFaild(8);
                }

            }

            @Override
            public void onError() {

                if (m_state == EState.Finish) {
                    return;
                }
                m_state = EState.Finish;
                Logger.d("login faild!!http error!!");
                m_callback.onFaild(7);
            }
        }, map);

    }


    /**
     * Adds the current login's account type to the shared base parameters.
     */
    @Java2C
    private Map<String, String> getLoginParams() {
        Map<String, String> params = AnonymousLogin.loginParams();
        params.put("accounttype", m_accountType);
        return params;
    }
}
