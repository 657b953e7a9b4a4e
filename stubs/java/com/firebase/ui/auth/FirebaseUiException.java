package com.firebase.ui.auth;

/**
 * Stand-in for FirebaseUI Auth (it does not run without Firebase Authentication, which is not served): why a sign-in failed.
 */
public class FirebaseUiException extends Exception {
    private final int mErrorCode;

    FirebaseUiException(int errorCode) {
        super("sign-in error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
