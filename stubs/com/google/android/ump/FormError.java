/*
 * Stand-in for Google's User Messaging Platform (see UserMessagingPlatform): why a form could not
 * be shown.
 */
package com.google.android.ump;

public class FormError {
    public static final int NOT_REQUIRED = 1;

    private final int mErrorCode;
    private final String mMessage;

    FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
