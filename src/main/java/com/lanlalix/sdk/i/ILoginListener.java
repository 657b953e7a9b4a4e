/*
 * Login callback: user data for a normal login, an account bind or an account switch, or an
 * integer error code.
 */
package com.lanlalix.sdk.i;

import com.lanlalix.sdk.module.login.LoginUserData;

public interface ILoginListener {
    void onSuccess(LoginUserData userData);
    void onBindAccount(LoginUserData userData);
    void onSwitchAccount(LoginUserData userData);
    void onError(int code);
}
