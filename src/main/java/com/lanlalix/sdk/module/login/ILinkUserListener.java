package com.lanlalix.sdk.module.login;

/**
 * Link result. stage tells where it failed; LinkAccount reports 0 for a provider failure and 9
 * when the stored login type is not Firebase.
 */
public interface ILinkUserListener {
    public void onSuccess(LinkUserData data);
    public void onFaild(int stage);
}
