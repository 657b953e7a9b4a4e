/*
 * Result listener: user data on success, a numeric stage on failure.
 */
package com.lanlalix.sdk.module.login;

public interface ILoginUserListener {
    public void onSuccess(LoginUserData data);
    public void onFaild(int stage);
    public void onInterrupt();
}
