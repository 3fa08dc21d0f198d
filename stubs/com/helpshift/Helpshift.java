/*
 * Stand-in for the Helpshift support SDK (not served by any reachable registry), written from the
 * callers in csdk.glucustomersupport. There is no support service to reach: install, login, language,
 * push token, pushes and the FAQ and conversation screens are written to the device log and show
 * nothing, and the unread-message count is always 0, posted to the events listener on the main looper.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.helpshift.core.HSContext;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class Helpshift {
    private static final String TAG = "Helpshift";
    private static volatile HelpshiftEventsListener sEventsListener;

    public static void install(Application application, String platformId, String domain, Map<String, Object> config) {
        if (application == null || TextUtils.isEmpty(platformId) || TextUtils.isEmpty(domain)) {
            throw new IllegalArgumentException("Helpshift needs an application, a platform id and a domain.");
        }
        HSContext.installedIn = application;
        Log.i(TAG, "install " + platformId + " " + domain + " " + json(config));
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        sEventsListener = listener;
    }

    public static void setLanguage(String language) {
        Log.i(TAG, "language " + language);
    }

    public static void login(Map<String, String> userData) {
        Log.i(TAG, "login " + json(userData));
    }

    public static void logout() {
        Log.i(TAG, "logout");
    }

    public static void onAppForeground() {
        Log.i(TAG, "app foreground");
    }

    public static void onAppBackground() {
        Log.i(TAG, "app background");
    }

    public static void registerPushToken(String token) {
        Log.i(TAG, "push token " + token);
    }

    /** Nothing is unread without a service: the listener hears of 0 messages. */
    public static void requestUnreadMessageCount(boolean fetchFromServer) {
        final HelpshiftEventsListener listener = sEventsListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEventOccurred("receivedUnreadMessageCount", Collections.<String, Object>singletonMap("count", 0));
            }
        });
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "show FAQs " + json(config));
    }

    public static void showSingleFAQ(Activity activity, String faqId, Map<String, Object> config) {
        Log.i(TAG, "show FAQ " + faqId + " " + json(config));
    }

    public static void showFAQSection(Activity activity, String sectionId, Map<String, Object> config) {
        Log.i(TAG, "show FAQ section " + sectionId + " " + json(config));
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "show conversation " + json(config));
    }

    public static void leaveBreadCrumb(String action) {
        Log.i(TAG, "breadcrumb " + action);
    }

    public static void clearBreadCrumbs() {
        Log.i(TAG, "breadcrumbs cleared");
    }

    /** A config as JSON, its arrays and nested maps included. */
    private static String json(Map<String, ?> config) {
        return config == null ? null : new JSONObject(config).toString();
    }

    /** A push is taken only once installed; it shows nothing. */
    public static void handlePush(Map<String, String> data) {
        Log.i(TAG, (HSContext.verifyInstall() ? "push " : "push dropped, not installed: ") + data);
    }
}
