package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI Auth (it does not run without Firebase Authentication, which is not served): the sign-in screen's answer, read from its result intent.
 */
public class IdpResponse {
    static final String EXTRA_ERROR_CODE = "extra_error_code";

    private final FirebaseUiException mError;

    private IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    /**
     * Null when the screen gave no result intent (the user backed out).
     */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return new IdpResponse(new FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, 0)));
    }

    public FirebaseUiException getError() {
        return mError;
    }
}
