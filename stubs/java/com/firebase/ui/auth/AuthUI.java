package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI Auth (it does not run without Firebase Authentication, which is not served): builds the intent of the stand-in sign-in screen, SignInActivity.
 */
public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * One sign-in provider that the screen offers.
     */
    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final Intent mIntent = new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class);

        /**
         * The flag is ignored, unlike FirebaseUI, which uses it to turn Smart Lock credential
         * saving and retrieval on or off.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.providerId);
            }
            mIntent.putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, ids);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            mIntent.putExtra(SignInActivity.EXTRA_LOGO, logo);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            mIntent.putExtra(SignInActivity.EXTRA_TOS, tosUrl);
            mIntent.putExtra(SignInActivity.EXTRA_PRIVACY, privacyPolicyUrl);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
