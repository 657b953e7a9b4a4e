/*
 * Receives the outcome of an account link attempt, with the current user's name.
 */
package com.lanlalix.lib.i;

public interface IAccountLinkListener {
    void onError(int code, String currentUserName);
    void onSuccess(String currentUserName);
}
