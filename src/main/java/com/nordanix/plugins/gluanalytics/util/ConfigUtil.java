/*
 * Reads typed values out of nested Map trees, such as those parseJsonObject builds, using dotted
 * paths. getObject walks the path one key per segment and returns the default when any step is
 * missing or null. Each typed getter then converts the value it found, or throws
 * IllegalArgumentException for a type it can't handle. Strings are accepted in place of booleans
 * and numbers, and numbers and booleans in place of strings.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    /**
     * Follows the same rules as getBoolean, but the default may be null, so a missing entry can be
     * told apart from false.
     */
    public static Boolean getNullableBoolean(Object map, String path, Boolean defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        if (val instanceof Boolean) {
            return (boolean) val;
        } else if (val instanceof String) {
            String s = (String) val;

            // Only the exact lowercase words are accepted, so "True" or "1" throws.
            if (TextUtils.equals(s, "true")) {
                return true;
            } else if (TextUtils.equals(s, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + s + ".");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + val.getClass());
        }
    }

    public static boolean getBoolean(Object map, String path) {
        return getBoolean(map, path, false);
    }

    public static boolean getBoolean(Object map, String path, boolean defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        if (val instanceof Boolean) {
            return (boolean) val;
        } else if (val instanceof String) {
            String s = (String) val;

            if (TextUtils.equals(s, "true")) {
                return true;
            } else if (TextUtils.equals(s, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + s + ".");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + val.getClass());
        }
    }

    public static Long getNullableLong(Object map, String path, Long defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        // Any Number is narrowed by longValue, so 2.9 becomes 2, while the string "2.9" makes
        // Long.parseLong throw NumberFormatException.
        if (val instanceof Number) {
            return ((Number) val).longValue();
        } else if (val instanceof String) {
            return Long.parseLong((String) val);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + val.getClass());
        }
    }

    public static long getLong(Object map, String path) {
        return getLong(map, path, 0);
    }

    public static long getLong(Object map, String path, long defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        if (val instanceof Number) {
            return ((Number) val).longValue();
        } else if (val instanceof String) {
            // Both Long.parseLong and Double.parseDouble below throw NumberFormatException on
            // non-numeric text rather than returning the default.
            return Long.parseLong((String) val);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + val.getClass());
        }
    }

    public static double getDouble(Object map, String path) {
        return getDouble(map, path, 0);
    }

    public static double getDouble(Object map, String path, double defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        } else if (val instanceof String) {
            return Double.parseDouble((String) val);
        } else {
            throw new IllegalArgumentException("Unsupported type for double value: " + val.getClass());
        }
    }

    public static String getString(Object map, String path) {
        return getString(map, path, null);
    }

    public static String getString(Object map, String path, String defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        if (val instanceof String) {
            return (String) val;
        } else if ((val instanceof Number) || (val instanceof Boolean)) {
            // Numbers and booleans are rendered with toString, so Long 5 gives "5", Double 5.0
            // gives "5.0" and true gives "true".
            return val.toString();
        } else {
            throw new IllegalArgumentException("Unsupported type for string value: " + val.getClass());
        }
    }

    public static Map<String, Object> getMap(Object map, String path) {
        return getMap(map, path, null);
    }

    public static Map<String, Object> getMap(Object map, String path, Map<String, Object> defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        // Returns the stored map itself, not a copy, so changes through it reach the config tree.
        if (val instanceof Map) {
            return (Map<String, Object>) val;
        } else {
            throw new IllegalArgumentException("Unsupported type for map value: " + val.getClass());
        }
    }

    public static List<Object> getList(Object map, String path) {
        return getList(map, path, null);
    }

    public static List<Object> getList(Object map, String path, List<Object> defValue) {
        Object val = getObject(map, path, null);
        if (val == null) return defValue;

        if (val instanceof List) {
            return (List<Object>) val;
        } else {
            throw new IllegalArgumentException("Unsupported type for list value: " + val.getClass());
        }
    }

    public static Object getObject(Object map, String path) {
        return getObject(map, path, null);
    }

    /**
     * For the path "a.b" this reads map.get("a") and then get("b") on that result. A null map, a
     * missing key or a stored null at any step yields defValue. An intermediate value that is not
     * a Map throws ClassCastException.
     */
    public static Object getObject(Object map, String path, Object defValue) {
        if (map == null) return defValue;

        Object iter = map;

        for (String key: splitPath(path)) {
            if (iter == null) return defValue;
            iter = ((Map<String, Object>) iter).get(key);
        }

        return iter == null ? defValue : iter;
    }

    private static String[] splitPath(String path) {
        // String.split takes a regular expression, so the dot must be escaped. Trailing empty
        // segments are dropped, so "a." reads only "a", while "" yields a single empty key.
        return path.split("\\.");
    }
}
