/*
 * Reads typed values out of nested config maps by a dot-separated path, so "a.b.c" looks up a,
 * then b inside it, then c. Each typed getter delegates to getObject and casts the result, falling
 * back to a default when the path yields nothing. A value of the wrong type is not replaced by the
 * default; the cast throws ClassCastException.
 */
package csdk.gluapptracking.util;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    public static boolean getBoolean(Object map, String path) {
        return getBoolean(map, path, false);
    }

    public static boolean getBoolean(Object map, String path, boolean defValue) {
        Object val = getObject(map, path);
        // Only a Boolean stored under the path is accepted; a string such as "true" makes the cast
        // throw.
        return val != null ? (Boolean)val : defValue;
    }

    public static long getLong(Object map, String path) {
        return getLong(map, path, 0);
    }

    public static long getLong(Object map, String path, long defValue) {
        Object val = getObject(map, path);
        // Any Number converts here, so Longs and Doubles from parsed JSON both work; a stored
        // Double 2.9 yields 2 because longValue truncates.
        return val != null ? ((Number)val).longValue() : defValue;
    }

    public static double getDouble(Object map, String path) {
        return getDouble(map, path, 0.0);
    }

    public static double getDouble(Object map, String path, double defValue) {
        Object val = getObject(map, path);
        return val != null ? ((Number)val).doubleValue() : defValue;
    }

    public static String getString(Object map, String path) {
        return getString(map, path, null);
    }

    public static String getString(Object map, String path, String defValue) {
        Object val = getObject(map, path);
        return val != null ? (String)val : defValue;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object map, String path) {
        return getMap(map, path, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object map, String path, Map<String, Object> defValue) {
        Object val = getObject(map, path);
        return val != null ? (Map<String, Object>)val : defValue;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object map, String path) {
        return getList(map, path, null);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object map, String path, List<Object> defValue) {
        Object val = getObject(map, path);
        return val != null ? (List<Object>)val : defValue;
    }

    public static Object getObject(Object map, String path) {
        return getObject(map, path, null);
    }

    /**
     * Returns defValue when the root, an intermediate level or the final key is null. Every
     * intermediate value must be a Map or the cast throws.
     */
    public static Object getObject(Object map, String path, Object defValue) {
        if (map == null) {
            return defValue;
        }

        Object iter = map;
        // Each segment must name a key in the current map, and every level but the last must hold
        // a Map, or the cast below throws.
        for (String p : splitPath(path)) {
            if (iter == null)
                return defValue;

            @SuppressWarnings("unchecked")
            Map<String, Object> current = (Map<String, Object>)iter;
            iter = current.get(p);
        }
        // A key mapped to null and a missing key both produce defValue, so callers cannot tell the
        // two apart.
        return iter == null ? defValue : iter;
    }

    private static String[] splitPath(String path) {
        // The dot is escaped because split takes a regular expression, where an unescaped dot
        // matches any character; a path without dots yields one key.
        return path.split("\\.");
    }
}
