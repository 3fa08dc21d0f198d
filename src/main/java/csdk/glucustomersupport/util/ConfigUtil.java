/*
 * Reads typed settings out of nested configuration data, where maps hold string keys and values
 * may themselves be maps or lists. Every typed getter resolves its dotted path through getObject,
 * returns the default when that yields null, and otherwise converts or casts the value. A type the
 * getter does not accept throws IllegalArgumentException. The overloads without a default use
 * false, 0 or null.
 */
package csdk.glucustomersupport.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    public static boolean getBoolean(Object map, String path) {
        return getBoolean(map, path, false);
    }

    /**
     * Only the exact, case-sensitive strings "true" and "false" convert; "TRUE", "1" or any Number
     * throws IllegalArgumentException.
     */
    public static boolean getBoolean(Object map, String path, boolean defValue) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return defValue;
        }

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        if (value instanceof String) {
            String str = (String) value;
            if (TextUtils.equals(str, "true")) {
                return true;
            }

            if (TextUtils.equals(str, "false")) {
                return false;
            }

            throw new IllegalArgumentException("Can't convert string to boolean value: " + str + ".");
        }

        throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
    }

    public static long getLong(Object map, String path) {
        return getLong(map, path, 0);
    }

    /**
     * Numbers are narrowed by longValue, so a stored 2.9 returns 2, while a string goes through
     * Long.parseLong, so "2.9" throws NumberFormatException.
     */
    public static long getLong(Object map, String path, long defValue) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return defValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        if (value instanceof String) {
            return Long.parseLong((String) value);
        }

        throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
    }

    public static double getDouble(Object map, String path) {
        return getDouble(map, path, 0);
    }

    /**
     * Any Number widens through doubleValue, so a Long 3 returns 3.0; strings use
     * Double.parseDouble and throw NumberFormatException when malformed.
     */
    public static double getDouble(Object map, String path, double defValue) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return defValue;
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }

        throw new IllegalArgumentException("Unsupported type for double value: " + value.getClass());
    }

    public static String getString(Object map, String path) {
        return getString(map, path, null);
    }

    /**
     * Numbers and booleans come back in their toString form, so Long 5 gives "5" and Double 5.0
     * gives "5.0"; maps and lists throw.
     */
    public static String getString(Object map, String path, String defValue) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return defValue;
        }

        if (value instanceof String) {
            return (String) value;
        }

        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }

        throw new IllegalArgumentException("Unsupported type for string value: " + value.getClass());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object map, String path) {
        return getMap(map, path, null);
    }

    /**
     * The cast is unchecked: neither the key types nor the value types of the returned map are
     * verified, and the stored map itself is returned.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object map, String path, Map<String, Object> defValue) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return defValue;
        }

        if (value instanceof Map<?, ?>) {
            return (Map<String, Object>) value;
        }

        throw new IllegalArgumentException("Unsupported type for map value: " + value.getClass());
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object map, String path) {
        return getList(map, path, null);
    }

    /**
     * As with getMap, element types are not checked and the stored list itself is returned.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object map, String path, List<Object> defValue) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return defValue;
        }

        if (value instanceof List<?>) {
            return (List<Object>) value;
        }

        throw new IllegalArgumentException("Unsupported type for list value: " + value.getClass());
    }

    public static Object getObject(Object map, String path) {
        return getObject(map, path, null);
    }

    /**
     * A null map, a null intermediate value or a missing final key gives defValue.
     */
    @SuppressWarnings("unchecked")
    public static Object getObject(Object map, String path, Object defValue) {
        if (map == null) {
            return defValue;
        }

        // Walks one key per segment: for {"a":{"b":1}} and path "a.b", iter becomes the inner map,
        // then 1. An intermediate value that is not a Map throws ClassCastException instead of
        // giving the default.
        Object iter = map;
        for (String p : splitPath(path)) {
            if (iter == null) {
                return defValue;
            }

            Map<String, Object> childMap = (Map<String, Object>) iter;
            iter = childMap.get(p);
        }

        // A key that is present but maps to null is treated the same as a missing key.
        return iter == null ? defValue : iter;
    }

    private static String[] splitPath(String path) {
        // The dot is escaped because split takes a regex; a null path throws NullPointerException
        // here, and trailing empty segments are dropped, so "a.b." resolves like "a.b".
        return path.split("\\.");
    }
}
