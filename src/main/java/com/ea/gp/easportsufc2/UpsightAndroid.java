/*
 * Logs a fixed marker and the given string at debug level, then always returns true.
 */
package com.ea.gp.easportsufc2;

import android.util.Log;

public class UpsightAndroid {
    public static boolean UpsightTest(String test) {
        Log.d("UpsightAndroid", "UpsightTest");
        Log.d("UpsightAndroid", test);
        return true;
    }
}
