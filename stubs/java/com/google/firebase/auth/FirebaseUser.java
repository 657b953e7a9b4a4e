package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Authentication (not served): a signed-in user. Its ID token is an unsigned JWT ("alg": "none") whose payload
 * names the user: sub (the uid), email and the sign-in provider.
 */
public class FirebaseUser implements UserInfo {
    private final String mUid;
    private final String mEmail;
    private final List<String> mProviders = new ArrayList<>();

    FirebaseUser(String uid, String email, String providerId) {
        mUid = uid;
        mEmail = email;
        mProviders.add(providerId);
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mEmail.substring(0, mEmail.indexOf('@') < 0 ? mEmail.length() : mEmail.indexOf('@'));
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public synchronized List<String> getProviders() {
        return new ArrayList<>(mProviders);
    }

    public synchronized List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (final String provider : mProviders) {
            data.add(new UserInfo() {
                @Override
                public String getProviderId() {
                    return provider;
                }
            });
        }
        return data;
    }

    /**
     * forceRefresh is ignored, and each call makes a new token with iat in seconds.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        JSONObject payload = new JSONObject();
        payload.put("sub", mUid);
        payload.put("email", mEmail);
        payload.put("iat", System.currentTimeMillis() / 1000);
        payload.put("sign_in_provider", mProviders.get(0));
        return Tasks.forResult(new GetTokenResult(encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + encode(payload.toJSONString()) + "."));
    }

    /**
     * Adds the credential's provider to this user; a credential without a token is refused.
     */
    public synchronized Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed."));
        }
        // Linking a provider that is already linked succeeds and changes nothing here, whereas
        // Firebase fails the task with a provider-already-linked error.
        if (!mProviders.contains(credential.provider)) {
            mProviders.add(credential.provider);
        }
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
