/*
 * Reads and writes string values by name in the csdk.glucentralservices StringStore through
 * reflection, so the app works with or without that library. Each call looks up the class and its
 * static get or set method again. When either is missing, the call logs this; any other failure is
 * printed. The Key enum is mapped to stored names through the keys table.
 */
package com.nordanix.plugins.gluanalytics.kvstore;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StringStore {

    /**
     * Writes the marker key *init with value gluanalytics through the reflective set; destroy
     * below does the same with *destroy.
     */
    public static void init() {
        set("*init","gluanalytics");
    }
    public static void destroy() {
        set("*destroy","gluanalytics");
    }

    public enum Key {
        ANALYTICS_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        REV_ID,
        SESSION_ID,
        LOCATION_IP_ADDRESS,
        LOCATION_ISO_CODE
    }

    private static final String getMethodName = "get";
    private static final String setMethodName = "set";
    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
    private static final Map<Key, String> keys = new HashMap<Key, String>(){
        {
            put(Key.ANALYTICS_ID, "AnalyticsID");
            put(Key.ANALYTICS_APP_NAME, "AnalyticsAppName");
            put(Key.ANALYTICS_ENV, "AnalyticsEnvironment");
            put(Key.REV_ID, "RevID");
            put(Key.SESSION_ID, "SessionID");
            put(Key.LOCATION_IP_ADDRESS, "LocationIPAddress");
            put(Key.LOCATION_ISO_CODE, "LocationISOCode");
        }
    };

    private static void log(String s) {
        Log.d(StringStore.class.getSimpleName(), s);
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    private static String get(String k) {
        String ret = null;
        try {
            Class<?> cls = Class.forName(gcsClassName);
            Method getMethod = cls.getMethod(getMethodName, String.class);
            // Invoked as a static method with a null receiver; a non-String result makes the cast
            // throw, and the general catch turns that into a null return.
            ret = (String)getMethod.invoke(null, k);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            //if the app does not include GCS, then do not use it
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    private static void set(String k, String v) {
        try {
            Class<?> cls = Class.forName(gcsClassName);
            Method setMethod = cls.getMethod(setMethodName, String.class, String.class);
            setMethod.invoke(null, k, v);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            //if the app does not include GCS, then do not use it
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String get(Key k) {
        // Every enum constant has a mapping, so this branch is reached only for a null key, which
        // logs and returns null.
        if(!keys.containsKey(k)) {
            log("Invalid Key: "+k);
            return null;
        }
        return get(keys.get(k));
    }

    public static String getOrDefault(Key k, String defaultValue) {
        String ret = get(k);
        // Null and empty values both fall back, e.g. a stored "" returns defaultValue.
        if (ret == null || ret.isEmpty()) return defaultValue;
        return ret;
    }

    public static void set(Key k, String v) {
        if(!keys.containsKey(k)) {
            log("Invalid Key: "+k);
            return;
        }
        set(keys.get(k), v);
    }
}
