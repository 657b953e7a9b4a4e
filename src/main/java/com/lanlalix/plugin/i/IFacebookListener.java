package com.lanlalix.plugin.i;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Facebook ログイン コールバック
 */
public interface IFacebookListener {

    /**
     * 成功
     * @param loginResult
     */
    void onSuccess(LoginResult loginResult);

    /**
     * キャンセル
     */
    void onCancel();

    /**
     * エラー
     * @param exception
     */
    void onError(FacebookException exception);

}
