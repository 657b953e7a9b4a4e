package com.lanlalix.sdk.module.login;

import android.content.Context;

import com.lanlalix.sdk.module.loading.SpotsDialog;

/**
 * Loading dialog shown while an anonymous login runs.
 */
public class AnonymousLoginDialog extends SpotsDialog {
    private final AnonymousLogin mLogin = new AnonymousLogin();

    public AnonymousLoginDialog(Context context) {
        super(context);
    }

    public void start(ILoginUserListener listener) {
        show();
        mLogin.login(listener);
    }

    /**
     * A login still running is interrupted; a finished one reports nothing more.
     */
    public void stop() {
        mLogin.stop();
        dismiss();
    }
}
