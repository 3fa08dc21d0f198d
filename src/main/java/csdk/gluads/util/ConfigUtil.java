/*
 * Reads typed values from nested configuration maps by dot-separated path. Each getter returns its
 * default when the path or value is missing, converts between strings and numbers where allowed,
 * and throws IllegalArgumentException for other types. Further helpers reach the SDK's own config
 * sections and choose phone or tablet variants of a key.
 */
package csdk.gluads.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    public static boolean getBoolean(final Object map, final String path) {
        return getBoolean(map, path, false);
    }

    public static boolean getBoolean(final Object map, final String path, final boolean defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof Boolean) {
            return (Boolean) val;
        } else if (val instanceof String) {
            final String str = (String) val;
            // The match is exact and case-sensitive, so "TRUE" or "1" throws rather than falling
            // back to the default.
            if (TextUtils.equals(str, "true")) {
                return true;
            } else if (TextUtils.equals(str, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + str + ".");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + val.getClass());
        }
    }

    public static int getInteger(final Object map, final String path) {
        return getInteger(map, path, 0);
    }

    public static int getInteger(final Object map, final String path, final int defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof Number) {
            // intValue truncates, so 3.9 gives 3. A string such as "3.9" instead fails in parseInt
            // with NumberFormatException.
            return ((Number) val).intValue();
        } else if (val instanceof String) {
            return Integer.parseInt((String)val);
        } else {
            throw new IllegalArgumentException("Unsupported type for int value: " + val.getClass());
        }
    }

    /**
     * A boxed overload, so a null default lets callers detect that the value is absent. An int
     * literal default still selects the primitive version.
     */
    public static Integer getInteger(final Object map, final String path, final Integer defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof Number) {
            return ((Number) val).intValue();
        } else if (val instanceof String) {
            return Integer.parseInt((String) val);
        } else {
            throw new IllegalArgumentException("Unsupported type for int value: " + val.getClass());
        }
    }

    public static long getLong(final Object map, final String path) {
        return getLong(map, path, 0L);
    }

    public static long getLong(final Object map, final String path, final long defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof Number) {
            return ((Number) val).longValue();
        } else if (val instanceof String) {
            return Long.parseLong((String) val);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + val.getClass());
        }
    }

    public static double getDouble(final Object map, final String path) {
        return getDouble(map, path, 0.0);
    }

    public static double getDouble(final Object map, final String path, final double defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof Number) {
            return ((Number) val).doubleValue();
        } else if (val instanceof String) {
            return Double.parseDouble((String) val);
        } else {
            throw new IllegalArgumentException("Unsupported type for double value: " + val.getClass());
        }
    }

    public static String getString(final Object map, final String path) {
        return getString(map, path, null);
    }

    public static String getString(final Object map, final String path, final String defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof String) {
            return (String) val;
        } else if (val instanceof Number || val instanceof Boolean) {
            // Numbers and booleans are converted by toString, so 5 gives "5" and 2.0 gives "2.0".
            return val.toString();
        } else {
            throw new IllegalArgumentException("Unsupported type for string value: " + val.getClass());
        }
    }

    public static Map<String, Object> getMap(final Object map, final String path) {
        return getMap(map, path, null);
    }

    public static Map<String, Object> getMap(final Object map, final String path, final Map<String, Object> defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof Map) {
            // Unchecked cast: keys and values are not checked, so a map of the wrong shape fails
            // only where its contents are used.
            return (Map<String, Object>) val;
        } else {
            throw new IllegalArgumentException("Unsupported type for map value: " + val.getClass());
        }
    }

    public static List<Object> getList(final Object map, final String path) {
        return getList(map, path, null);
    }

    public static List<Object> getList(final Object map, final String path, List<Object> defValue) {
        final Object val = getObject(map, path, null);
        if (val == null) {
            return defValue;
        } else if (val instanceof List) {
            return (List<Object>) val;
        } else {
            throw new IllegalArgumentException("Unsupported type for list value: " + val.getClass());
        }
    }

    public static Object getObject(final Object map, final String path) {
        return getObject(map, path, null);
    }

    /**
     * A null map returns defValue, and so does a null at any segment. A non-map value mid-path
     * throws ClassCastException.
     */
    public static Object getObject(final Object map, final String path, final Object defValue) {
        if (map == null) {
            return defValue;
        }
        Object iter = map;
        // With {"a":{"b":1}}, the path "a.b" returns 1. A key that itself contains a dot cannot be
        // reached, because every dot splits the path.
        for (String segment : splitPath(path)) {
            if (iter == null) {
                return defValue;
            }
            final Map<String, Object> section = (Map<String, Object>) iter;
            iter = section.get(segment);
        }
        return iter == null ? defValue : iter;
    }

    private static String[] splitPath(final String path) {
        // The argument is a regex, so the dot is escaped. A null path throws NullPointerException.
        return path.split("\\.");
    }

    public static String getCustomCrossPromoQueries(final Object map) {
        return ConfigUtil.getString(map, "customDataCrossPromo", null);
    }

    /**
     * Mutates the given map and returns the same instance.
     */
    public static Object setCustomCrossPromoQueries(final String customData, final Map map) {
        map.put("customDataCrossPromo", customData);
        return map;
    }

    public static Map<String, Object> configSdk(final Map<String, Object> config) {
        // The two segments "csdk" and "gluAds" are walked as nested maps, not read as one key.
        return getMap(config, "csdk.gluAds");
    }

    public static Map<String, Object> configComponents(final Map<String, Object> config) {
        return getMap(configSdk(config), "components");
    }

    public static Map<String, Object> configDisabled(final Map<String, Object> config) {
        return getMap(configSdk(config), "disabled");
    }

    /**
     * The suffixed key wins when present. For path "banner" on a tablet, "bannerTablet" is tried
     * first, then "banner", then defValue.
     */
    public static Map<String, Object> getConfigMapVariant(final Map<String, Object> config, final String path, final boolean isTablet, final Map<String, Object> defValue) {
        String SUFFIX = "Phone";
        if (isTablet) {
            SUFFIX = "Tablet";
        }
        Map<String, Object> res = getMap(config, path + SUFFIX, null);
        if (res != null) {
            return res;
        }
        return getMap(config, path, defValue);
    }

    public static int getIntegerVariant(final Map<String, Object> config, final String path, final boolean isTablet, final int defValue) {
        String SUFFIX = "Phone";
        if (isTablet) {
            SUFFIX = "Tablet";
        }
        int res = getInteger(config, path + SUFFIX, -1);
        // Only a positive variant value wins. A zero or negative value under "xPhone" falls back
        // to "x", and then to defValue.
        if (res > 0) {
            return res;
        }
        return getInteger(config, path, defValue);
    }

    public static boolean shouldSendImpressionData(final Map<String, Object> disabledConfig) {
        // Impression data is sent unless the disabled section sets impressionData to true; a
        // missing section or key means it is sent.
        return !getBoolean(disabledConfig, "impressionData", false);
    }
}
