package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (not served): credentials from a Google ID token.
 */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
