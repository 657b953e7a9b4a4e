/*
 * Singleton that wraps Firebase Analytics logging, keeps the latest FCM token, and links the
 * signed-in Firebase user to Facebook or Google. init must run before log, which uses the
 * analytics instance that init creates, and before the link methods, which report
 * LINK_ERROR_NOT_INIT while no activity is held. Linking scans the current user's provider list,
 * refuses a provider that is already present, and otherwise delegates to Account.linkAccount,
 * mapping its outcome onto IAccountLinkListener. getFirebaseInfo summarises the same provider list
 * as flags.
 */
package com.lanlalix.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanlalix.lib.i.AccountLinkErrorCode;
import com.lanlalix.lib.i.IAccountLinkListener;
import com.lanlalix.lib.i.IAccountUnlinkListener;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.module.login.FirebaseData;
import com.lanlalix.sdk.module.login.FirebaseLogin;
import com.lanlalix.sdk.module.login.ILinkUserListener;
import com.lanlalix.sdk.module.login.LinkUserData;
import com.orhanobut.logger.Logger;

public class PluginFirebase extends PluginBase {
    private static PluginFirebase instance;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays empty until the messaging service reports a token.
     */
    private String fcmToken = "";

    private PluginFirebase() {

    }
    public static synchronized PluginFirebase getInstance() {
        if (instance == null) {
            instance = new PluginFirebase();
        }
        return instance;
    }

    public void setFCMToken(String token) {
        fcmToken = token;
    }

    public String getFCMToken() {
        return fcmToken;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Uses the same |#| separated format as PluginAppsFlyer.log, but the values go into a Bundle
     * as strings; mismatched counts send the event with an empty bundle. Before init,
     * mFirebaseAnalytics is null and this throws NullPointerException.
     */
    public void log(String eventName, String keys, String values) {
        Bundle bundle = new Bundle();
        String[] keyArray = keys.split("\\|#\\|");
        String[] valueArray = values.split("\\|#\\|");
        if (keyArray.length == valueArray.length) {
            for (int i = 0; i < keyArray.length; i ++) {
                bundle.putString(keyArray[i], valueArray[i]);
            }
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void linkWithFacebook(final IAccountLinkListener listener) {
        if (this.getActivity() == null) {
            listener.onError(AccountLinkErrorCode.LINK_ERROR_NOT_INIT, "");
            return;
        }
        final Activity activity = this.getActivity();
        // A null current user means no one is signed in, which is reported as LINK_ERROR_ANONYMOUS
        // with an empty name.
        if (FirebaseLogin.getInstance().getCurrentUser() != null) {
            // Checks every provider entry; a facebook.com entry means the account is already
            // linked, so the listener gets LINK_ERROR_ALREADY_LINKED with the current display
            // name.
            for (int j=0; j<FirebaseLogin.getInstance().getCurrentUser().getProviderData().size(); j++) {
                if (FirebaseLogin.getInstance().getCurrentUser().getProviderData().get(j).getProviderId().equals("facebook.com")) {
                    Logger.d("Already linked with Facebook");
                    listener.onError(AccountLinkErrorCode.LINK_ERROR_ALREADY_LINKED, FirebaseLogin.getInstance().getCurrentUser().getDisplayName());
                    return;
                }
            }

            // Success reports the display name read after linking; every failure code from Account
            // becomes LINK_ERROR_LINK_FAILED with an empty name.
            Account.getInstance().linkAccount(new ILinkUserListener() {
                @Override
                public void onSuccess(LinkUserData linkUserData) {
                    String currentUserName = FirebaseLogin.getInstance().getCurrentUser().getDisplayName();
                    listener.onSuccess(currentUserName);
                }

                @Override
                public void onFaild(int error_code) {
                    listener.onError(AccountLinkErrorCode.LINK_ERROR_LINK_FAILED, "");
                }
            }, "facebook.com", activity);
        }
        else {
            listener.onError(AccountLinkErrorCode.LINK_ERROR_ANONYMOUS, "");
        }
    }

    /**
     * Follows the same flow as linkWithFacebook, using google.com as the provider id.
     */
    public void linkWithGoogle(final IAccountLinkListener listener) {
        if (this.getActivity() == null) {
            listener.onError(AccountLinkErrorCode.LINK_ERROR_NOT_INIT, "");
            return;
        }
        final Activity activity = this.getActivity();
        if (FirebaseLogin.getInstance().getCurrentUser() != null) {
            for (int j=0; j<FirebaseLogin.getInstance().getCurrentUser().getProviderData().size(); j++) {
                if (FirebaseLogin.getInstance().getCurrentUser().getProviderData().get(j).getProviderId().equals("google.com")) {
                    Logger.d("Already linked with Google");
                    listener.onError(AccountLinkErrorCode.LINK_ERROR_ALREADY_LINKED, FirebaseLogin.getInstance().getCurrentUser().getDisplayName());
                    return;
                }
            }

            Account.getInstance().linkAccount(new ILinkUserListener() {
                @Override
                public void onSuccess(LinkUserData linkUserData) {
                    String currentUserName = FirebaseLogin.getInstance().getCurrentUser().getDisplayName();
                    listener.onSuccess(currentUserName);
                }

                @Override
                public void onFaild(int error_code) {
                    listener.onError(AccountLinkErrorCode.LINK_ERROR_LINK_FAILED, "");
                }
            }, "google.com", activity);
        }
        else {
            listener.onError(AccountLinkErrorCode.LINK_ERROR_ANONYMOUS, "");
        }
    }

    /**
     * Returns a default FirebaseData when no one is signed in; otherwise sets isFirebaseUser and
     * the email, and one flag for each provider entry that is google.com, facebook.com or
     * twitter.com. Any other provider id sets no flag.
     */
    public FirebaseData getFirebaseInfo() {
        if (FirebaseLogin.getInstance().getCurrentUser() != null) {
            FirebaseData firebaseData = new FirebaseData();
            firebaseData.isFirebaseUser = true;
            firebaseData.email          = FirebaseLogin.getInstance().getCurrentUser().getEmail();
            for (int j=0; j<FirebaseLogin.getInstance().getCurrentUser().getProviderData().size(); j++) {
                if (FirebaseLogin.getInstance().getCurrentUser().getProviderData().get(j).getProviderId().equals("google.com")) {
                    firebaseData.isLinkedGoogle = true;
                }
                else if (FirebaseLogin.getInstance().getCurrentUser().getProviderData().get(j).getProviderId().equals("facebook.com")) {
                    firebaseData.isLinkedFacebook = true;
                }
                else if (FirebaseLogin.getInstance().getCurrentUser().getProviderData().get(j).getProviderId().equals("twitter.com")) {
                    firebaseData.isLinkedTwitter = true;
                }
            }

            return firebaseData;
        }
        else {
            return new FirebaseData();
        }
    }

    public void unlinkWithFacebook(final IAccountUnlinkListener listener) {
    }

    public void unlinkWithGoogle(final IAccountUnlinkListener listener) {

    }
}
