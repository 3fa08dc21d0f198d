/*
 * Stand-in for the Helpshift support SDK's install state (see com/helpshift/Helpshift.java).
 */
package com.helpshift.core;

import android.app.Application;

public class HSContext {
    /** The application that Helpshift.install set up, or null before it. */
    public static volatile Application installedIn;

    public static boolean verifyInstall() {
        return installedIn != null;
    }
}
