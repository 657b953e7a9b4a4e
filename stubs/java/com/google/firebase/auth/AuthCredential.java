package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (not served): a token of another provider, to be linked to a user.
 */
public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
