// Stand-in for the Tapjoy SDK, which no reachable registry serves: only the members the ads plug-in
// calls. Connect and set-user-id succeed; no placement ever has content. Callbacks are posted to the
// main looper.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    private static final TJPrivacyPolicy sPrivacyPolicy = new TJPrivacyPolicy();
    private static volatile boolean sConnected;

    public static String getVersion() {
        return "stand-in";
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return sPrivacyPolicy;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    /** Connects with any non-empty SDK key. */
    public static void connect(Context context, final String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                sConnected = sdkKey != null && !sdkKey.isEmpty();
                if (sConnected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setActivity(Activity activity) {
    }

    public static void startSession() {
    }

    public static void endSession() {
    }

    public static void setUserID(final String userId, final TJSetUserIDListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetUserIDSuccess();
            }
        });
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
