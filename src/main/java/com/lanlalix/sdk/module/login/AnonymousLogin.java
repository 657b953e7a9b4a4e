package com.lanlalix.sdk.module.login;

import com.android.volley.toolbox.StringRequest;
import com.lanlalix.sdk.util.Java2C;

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


    @Java2C
    private native Map<String, String> getLoginParams();

    private native String getAccountType();

    public native void login(final ILoginUserListener cb);

}
