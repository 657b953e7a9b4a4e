/*
 * Plain holder of Firebase user flags: signed in, linked providers, and email.
 */
package com.lanlalix.sdk.module.login;

public class FirebaseData {

    public boolean isFirebaseUser = false;

    public boolean isLinkedGoogle = false;
    public boolean isLinkedFacebook = false;
    public boolean isLinkedTwitter = false;

    public String email = null;
}
