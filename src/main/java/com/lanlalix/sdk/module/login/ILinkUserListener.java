package com.lanlalix.sdk.module.login;

/**
 * Link result. stage tells where it failed; LinkAccount always reports 0.
 */
public interface ILinkUserListener {
    public void onSuccess(LinkUserData data);
    public void onFaild(int stage);
}
