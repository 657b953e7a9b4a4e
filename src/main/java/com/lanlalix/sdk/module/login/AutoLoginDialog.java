package com.lanlalix.sdk.module.login;

import android.content.Context;

import com.lanlalix.sdk.module.loading.SpotsDialog;

/**
 * Loading dialog shown while the stored account logs in again.
 */
public class AutoLoginDialog extends SpotsDialog {
    private final AutoLogin mLogin = new AutoLogin();

    public AutoLoginDialog(Context context) {
        super(context);
    }

    public void start(ILoginUserListener listener, String accountType) {
        show();
        mLogin.login(listener, accountType);
    }

    /**
     * A login still running is interrupted; a finished one reports nothing more.
     */
    public void stop() {
        mLogin.stop();
        dismiss();
    }
}
