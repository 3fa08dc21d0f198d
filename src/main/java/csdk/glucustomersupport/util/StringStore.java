/*
 * Reads and writes string values by calling the static get and set methods of a central key-value
 * class, resolving that class and method afresh on every call. Public callers pass a Key, which
 * the keys table translates to the stored name before the private reflective helpers run.
 * Exceptions from the lookup or the call are caught, so get answers null and set does nothing.
 */
package csdk.glucustomersupport.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/*
  Java wrapper for the Android-native implementation of the GCS StringStore interface.
  The GCS class is looked up via reflection so that if it isn't found, this simply
  reports 'null' for all Get operations and ignores all Set operations.
*/

public class StringStore {
    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
    private static final String getMethodName = "get";
    private static final String setMethodName = "set";

    public enum Key {
        ANALYTICS_ID,
        LOCATION_ISO_CODE,
        IDENTITY_PIN,
        UNDER_AGE_USER,
        PREEXISTING_UNDER_AGE_USER
    }

    /**
     * Every Key constant has an entry, so the containsKey checks in get and set fail only for a
     * null key.
     */
    private static final Map<Key, String> keys = new HashMap<Key, String>() {{
        put(Key.ANALYTICS_ID, "AnalyticsID");
        put(Key.LOCATION_ISO_CODE, "LocationISOCode");
        put(Key.IDENTITY_PIN, "IdentityPin");
        put(Key.UNDER_AGE_USER, "UnderAge");
        put(Key.PREEXISTING_UNDER_AGE_USER, "PreExistingUnderAge");
    }};

    /**
     * Writes a fixed key and value through the same reflective set path; when the store class is
     * absent this only logs.
     */
    public static void init() {
        set("*init", "glucustomersupport");
    }

    public static void destroy() {
        set("*destroy", "glucustomersupport");
    }

    private static void log(String s) {
        Log.d(StringStore.class.getSimpleName(), s);
    }

    private static String get(String k) {
        String ret=null;
        try {
            Class<?> cls = Class.forName(gcsClassName);
            Method getMethod = cls.getMethod(getMethodName, String.class);
            // Invoking with a null receiver requires the target method to be static; a non-String
            // result fails the cast and is caught below, so get returns null.
            ret = (String)getMethod.invoke(null, k);
        } catch (ClassNotFoundException|NoSuchMethodException cnf){
            log("Can't find GCS");
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    private static void set(String k, String v) {
        try {
            Class<?> cls = Class.forName(gcsClassName);
            Method setMethod = cls.getMethod(setMethodName, String.class, String.class);
            setMethod.invoke(null, k, v);
        } catch (ClassNotFoundException|NoSuchMethodException cnf){
            log("Can't find GCS");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String get(Key k) {
        if ( !keys.containsKey(k) ) {
            log("Invalid Key: "+k);
            return null;
        }
        return get(keys.get(k));
    }

    public static String getOrDefault(Key k, String defaultValue) {
        String ret = get(k);
        // Treats a stored empty string like a missing value, so "" yields defaultValue.
        if ( ret==null || ret.isEmpty() )
            ret=defaultValue;
        return ret;
    }

    public static void set(Key k, String v) {
        if ( !keys.containsKey(k) ) {
            log("Invalid Key: "+k);
            return;
        }
        set(keys.get(k), v);
    }

}
