/*
 * Static helpers for Nimble: looking up the app's package info through ApplicationEnvironment's
 * component, SHA-256 hashing of UTF-8 text, in-process broadcasts, string null/empty checks and
 * queuing work on one shared background thread. getApplicationInfo returns null when no component
 * exists yet, while sendBroadcast needs the component to be set up before it is called.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utility {
    private static final String LOG_TITLE = "Utility";

    /** One worker thread for Nimble: work handed to it runs in the order it was given. */
    private static final ExecutorService s_worker = Executors.newSingleThreadExecutor();

    /** The application's info with the given PackageManager flags; null before Nimble is set up. */
    public static ApplicationInfo getApplicationInfo(int flags) {
        IApplicationEnvironment environment = ApplicationEnvironment.getComponent();
        if (environment == null) {
            return null;
        }
        Context context = environment.getApplicationContext();
        try {
            // The lookup uses this app's own package name, so a NameNotFoundException is logged
            // and turned into a null result rather than thrown.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.Helper.LOGES(LOG_TITLE, "getApplicationInfo(): %s", e);
            return null;
        }
    }

    public static byte[] SHA256Hash(String text) {
        try {
            // Java platforms must provide SHA-256, so the catch is not expected to run; the digest
            // is always 32 bytes, and null text throws NullPointerException.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the named broadcast with the extras inside the app (LocalBroadcastManager). */
    public static void sendBroadcast(String name, Bundle extras) {
        Intent intent = new Intent(name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The intent is delivered only to receivers registered in this process.
        LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent().getApplicationContext()).sendBroadcast(intent);
    }

    public static boolean validString(String text) {
        // Whitespace is not trimmed: null and "" give false, but " " gives true.
        return text != null && !text.isEmpty();
    }

    public static String safeString(String text) {
        return text != null ? text : "";
    }

    public static void runOnWorkerThread(Runnable runnable) {
        // Tasks queue behind one another on the single worker, so a long task delays every later
        // one.
        s_worker.execute(runnable);
    }

    public static String convertLiteralMapToString(Map<?, ?> map) {
        // A null map gives "null", and a one-entry map gives text such as "{a=1}".
        return String.valueOf(map);
    }
}
