package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (not served): the result of a sign-in or a link.
 */
public interface AuthResult {
}
