/*
 * Stand-in for Singular's attribution SDK (not served by the registries this project reaches). No
 * attribution server is reachable: once initialized, each event, revenue and user id that would be
 * sent is written to the device log instead, and nothing is recorded while tracking is stopped.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Singular {

    private static final String TAG = "Singular";
    private static final Map<String, String> sGlobalProperties = new LinkedHashMap<>();
    private static SingularConfig sConfig;
    private static boolean sTrackingStopped;

    public static boolean init(Context context, SingularConfig config) {
        sConfig = config;
        send("init " + config.apiKey + " for " + context.getPackageName());
        return true;
    }

    private static void send(String record) {
        if (sConfig != null && !sTrackingStopped) {
            Log.d(TAG, record + (sGlobalProperties.isEmpty() ? "" : " " + sGlobalProperties));
        }
    }

    public static void event(String name) {
        send("event " + name);
    }

    public static void customRevenue(String eventName, String currency, double amount, String productSKU,
            String productName, String productCategory, int productQuantity, double productPrice) {
        send("revenue " + eventName + " " + amount + " " + currency + " " + productSKU + " x" + productQuantity
                + " at " + productPrice);
    }

    public static boolean setGlobalProperty(String key, String value, boolean overrideExisting) {
        if (!overrideExisting && sGlobalProperties.containsKey(key)) {
            return false;
        }
        sGlobalProperties.put(key, value);
        return true;
    }

    public static void unsetGlobalProperty(String key) {
        sGlobalProperties.remove(key);
    }

    public static void setCustomUserId(String customId) {
        send("custom user id " + customId);
    }

    public static void trackingOptIn() {
        send("tracking opt-in");
    }

    public static void trackingUnder13() {
        send("tracking under 13");
    }

    public static void stopAllTracking() {
        sTrackingStopped = true;
    }

    public static void resumeAllTracking() {
        sTrackingStopped = false;
    }

    public static boolean isAllTrackingStopped() {
        return sTrackingStopped;
    }
}
