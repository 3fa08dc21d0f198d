/*
 * Stand-in for Singular's attribution SDK (not served by the registries this project reaches). No
 * attribution server is reachable: once initialized, each event, revenue and user id that would be
 * sent is written to the device log instead, and nothing is recorded while tracking is stopped.
 * A link that opened the app resolves to itself (no deferred links), its pass-through value taken
 * from its "passthrough" query parameter; the handler is told on the main looper.
 */
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Singular {

    private static final String TAG = "Singular";
    private static final Map<String, String> sGlobalProperties = new LinkedHashMap<>();
    private static SingularConfig sConfig;
    private static boolean sTrackingStopped;

    public static boolean init(Context context, SingularConfig config) {
        sConfig = config;
        send("init " + config.apiKey + " for " + context.getPackageName());
        if (config.customUserId != null && !config.customUserId.isEmpty()) {
            setCustomUserId(config.customUserId);
        }
        final Uri link = config.linkIntent != null ? config.linkIntent.getData() : null;
        final SingularLinkHandler handler = config.linkHandler;
        if (link != null && handler != null) {
            final String passthrough = link.isHierarchical() ? link.getQueryParameter("passthrough") : null;
            new Handler(Looper.getMainLooper()).post(
                    () -> handler.onResolved(new SingularLinkParams(link.toString(), passthrough, false)));
        }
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

    /**
     * Singular allows at most five global properties, but this stub accepts any number of them; it
     * refuses a key only when the key already exists and overrideExisting is false.
     */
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

    private static boolean sLimitDataSharing;

    public static void eventJSON(String name, JSONObject args) {
        send("event " + name + " " + args);
    }

    public static void revenue(String currency, double amount, Map<String, Object> attributes) {
        send("revenue " + amount + " " + currency + " " + attributes);
    }

    public static void customRevenue(String eventName, String currency, double amount) {
        send("revenue " + eventName + " " + amount + " " + currency);
    }

    public static void adRevenue(SingularAdData data) {
        send("ad revenue " + data);
    }

    public static void setFCMDeviceToken(String token) {
        send("fcm token " + token);
    }

    public static void setGCMDeviceToken(String token) {
        send("gcm token " + token);
    }

    /**
     * This flag is only stored here for getLimitDataSharing to return, and no logged record
     * carries it.
     */
    public static void limitDataSharing(boolean limit) {
        sLimitDataSharing = limit;
    }

    public static boolean getLimitDataSharing() {
        return sLimitDataSharing;
    }

    public static void onActivityPaused() {
        send("session paused");
    }

    public static void onActivityResumed() {
        send("session resumed");
    }
}
