/*
 * Stand-in for Google Play Games' activity result codes (play-services-games is not served by the
 * registries this project reaches).
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** The player signed out from a Play Games screen. */
    public static final int RESULT_SIGN_OUT = 10001;

    private GamesActivityResultCodes() { }
}
