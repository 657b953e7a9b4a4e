package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (not served): one sign-in provider of a user, such as "password" or "google.com".
 */
public interface UserInfo {
    String getProviderId();
}
