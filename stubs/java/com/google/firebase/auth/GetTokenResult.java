package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (not served): a user's ID token.
 */
public class GetTokenResult {
    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
