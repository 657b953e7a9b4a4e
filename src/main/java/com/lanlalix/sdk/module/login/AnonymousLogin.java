package com.lanlalix.sdk.module.login;

import com.android.volley.toolbox.StringRequest;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.util.DeviceUtil;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Java2C;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

public class AnonymousLogin {


    private StringRequest m_request = null;
    private ILoginUserListener m_callback;
    /**
     * Shared with the reply listener; once it is true, neither stop nor the listener reports
     * anything more.
     */
    boolean isFinish = false;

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
     * Posts the device's login to the account host; the reply is handled by AnonymousLogin$1.
     */
    public void login(final ILoginUserListener cb) {
        m_callback = cb;
        isFinish = false;
        String url = HostUtil.getAccountHost() + "/accountLogin?";
        String deviceID = Storage.getInstance().getAppData("lanlalix_device_id");
        m_request = VolleyUtil.getInstance().commonPostReq(url, new AnonymousLogin$1(this, cb, deviceID), getLoginParams());
    }

}
