/*
 * Carries a Google sign-in code in place of Error.Code through Error's protected enum constructor,
 * so toString shows that code.
 */
package com.ea.nimble;

/**
 * An error of the Google sign-in service.
 */
public class NimbleGoogleError extends Error {
    public enum Code {
        ACCOUNT_ALREADY_LOGGED_IN, ACCOUNT_LOGIN_CANCELLED, ACCOUNT_LOGIN_FAILED, ACCOUNT_LOGIN_REQUIRED,
        INVALID_PLAYER_ID_FROM_GOOGLE
    }

    public NimbleGoogleError(Code code, String message) {
        super(code, message);
    }
}
