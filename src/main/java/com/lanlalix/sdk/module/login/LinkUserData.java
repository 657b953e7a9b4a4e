/*
 * Carries a link result: provider id, token and, for Google, the signed-in account. The Google
 * constructor copies that account's ID token into token; the string constructor leaves
 * signInAccount null.
 */
package com.lanlalix.sdk.module.login;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class LinkUserData {
    public String provider;
    public String token;
    public GoogleSignInAccount signInAccount;

    public LinkUserData () {
        signInAccount = null;
    }

    public LinkUserData (String _provider, GoogleSignInAccount _signInAccount) {
        provider = _provider;
        signInAccount = _signInAccount;
        token = _signInAccount.getIdToken();
    }

    public LinkUserData (String _provider, String _token) {
        provider = _provider;
        token = _token;
    }
}
