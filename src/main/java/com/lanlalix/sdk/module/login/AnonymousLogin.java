/*
 * Logs the device in as an anonymous account. It posts the app, channel, device id, device type
 * and account type to the account host and turns the reply into login data for the caller. The
 * isFinish flag makes the outcome one-shot: the reply handler and stop both check it and set it,
 * so once a result, failure or interrupt has been reported, later events are ignored. The
 * package-level loginParams helper is also reused by AutoLogin.
 */
package com.lanlalix.sdk.module.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.StringRequest;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.util.DeviceUtil;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Java2C;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class AnonymousLogin {


    private StringRequest m_request = null;
    private ILoginUserListener m_callback;
    /**
     * Package-private so ReplyListener can read and set it; each login call resets it to false.
     */
    boolean isFinish = false;

    /**
     * Cancels the pending request and reports onInterrupt only if no outcome has been delivered
     * yet, so a second call, or a call after a reply, does nothing.
     */
    public void stop() {

        if (m_request != null&&!isFinish) {

            m_request.cancel();
        }

        if (m_callback != null&&!isFinish) {
            isFinish = true;
            m_callback.onInterrupt();
        }
    }


    /**
     * The app, channel and device that every login request names.
     */
    static Map<String, String> loginParams() {
        // A fresh mutable map on each call, so callers can add their own keys without touching
        // other requests.
        Map<String, String> params = new HashMap<>();
        params.put("appid", String.valueOf(LanlalixGame.getInstance().getAppId()));
        params.put("channel", LanlalixGame.getInstance().getChannel());
        params.put("deviceid", Storage.getInstance().getAppData("lanlalix_device_id"));
        params.put("devicetype", DeviceUtil.deviceType());
        return params;
    }

    @Java2C
    private Map<String, String> getLoginParams() {
        Map<String, String> params = loginParams();
        params.put("accounttype", getAccountType());
        return params;
    }

    private String getAccountType() {
        return Account.ACCOUNT_TYPE_ANONYMOUS;
    }

    /**
     * Posts the device's login to the account host; ReplyListener handles the reply.
     */
    public void login(final ILoginUserListener cb) {
        m_callback = cb;
        isFinish = false;
        String url = HostUtil.getAccountHost() + "/accountLogin?";
        // The device id is read once here and carried into the login data on success.
        String deviceID = Storage.getInstance().getAppData("lanlalix_device_id");
        m_request = VolleyUtil.getInstance().commonPostReq(url, new ReplyListener(this, cb, deviceID), getLoginParams());
    }


    /**
     * A static nested class, so it reaches the owning login through an explicit field rather than
     * an implicit outer reference.
     */
    private static class ReplyListener implements IHttpListener<String> {

        final AnonymousLogin login;


        final ILoginUserListener cb;
        final String deviceID;

        ReplyListener(AnonymousLogin login, ILoginUserListener cb, String deviceID) {
            this.login = login;


            this.cb = cb;
            this.deviceID = deviceID;
        }

        public void onSuccess(String response) {
            // A reply that arrives after stop, or after an outcome was already reported, is
            // dropped.
            if(login.isFinish){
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
                login.isFinish = true;
                cb.onFaild(6);
                return;
            }

            int result = json.getIntValue("result");

            if (result == 0) {

                // aid and uid must be present in the reply, since toString is called on the boxed
                // result; both ids are stored before the login data is built.
                String aid = json.getLong("aid").toString();
                Storage.getInstance().setAppData("lanlalix_account_id", aid, true);
                String uid = json.getLong("uid").toString();
                Storage.getInstance().setAppData("lanlalix_role_id", uid, true);
                boolean isNew = json.getIntValue("isNew") == 1;
                String token = json.getString("token");
                // On success the display name is the localized anonymous string, not a value from
                // the reply.
                String displayName = LanlalixGame.getInstance().getContext().getString(R.string.anonymous);


                JSONObject serverInfoJSON = json.getJSONObject("serverInfo");
                String socketAddress = serverInfoJSON.getString("ip");
                int port = serverInfoJSON.getIntValue("socketPort");
                String zone = serverInfoJSON.getString("zone");
                String serverName = serverInfoJSON.getString("name");
                int serverId = serverInfoJSON.getIntValue("serverId");
                int serverState = serverInfoJSON.getIntValue("state");
                // The role list is passed on as raw JSON text for the caller to parse.
                JSONArray roleArray = serverInfoJSON.getJSONArray("userInfo");
                LoginUserData data = new LoginUserData(aid, uid, "anonymous", isNew, token, displayName, deviceID, socketAddress, port, zone, serverName, serverId, serverState, roleArray.toJSONString());
                // isFinish is set before the callback, so a stop called from inside onSuccess does
                // not also report an interrupt.
                login.isFinish = true;
                cb.onSuccess(data);

            } else {
                login.isFinish = true;
                cb.onFaild(8);
            }

        }

        public void onError() {

            if(login.isFinish){
                return;
            }
            login.isFinish = true;
            Logger.d("login faild!!http error!!");
            cb.onFaild(7);
        }
    }
}
