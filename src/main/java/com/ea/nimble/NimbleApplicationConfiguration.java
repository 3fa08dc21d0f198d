package com.ea.nimble;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Static readers for the application's manifest meta-data. Each call fetches the ApplicationInfo
 * again.
 */
public class NimbleApplicationConfiguration {
    private static final String LOG_TITLE = "AppConfig";

    /**
     * Check whether a configuration value exists.
     * @param KEY_VALUE : key
     * @return - true if the configuration exists.
     */
    public static boolean configValueExists(String KEY_VALUE) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);
        ApplicationInfo ai = Utility.getApplicationInfo(PackageManager.GET_META_DATA);

        if (ai != null && ai.metaData != null) {
            return ai.metaData.containsKey(KEY_VALUE);
        }

        return false;
    }

    /**
     *
     * @param KEY_VALUE : key
     * @return value at key
     */
    public static String getConfigValueAsString(String KEY_VALUE) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        return getConfigValueAsString(KEY_VALUE, "");
    }

    /**
     *
     * @param KEY_VALUE : key
     * @param defaultValue : default value
     * @return value at key. If no metadata is available, return default value.
     */
    public static String getConfigValueAsString(String KEY_VALUE, String defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        ApplicationInfo ai = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (ai != null && ai.metaData != null) {
            return ai.metaData.getString(KEY_VALUE, defaultValue);
        }

        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", KEY_VALUE);
        return defaultValue;
    }

    /**
     *
     * @param KEY_VALUE : key
     * @return value at key. If key does not exists, return 0.
     */
    public static int getConfigValueAsInt(String KEY_VALUE) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        return getConfigValueAsInt(KEY_VALUE, 0);
    }

    /**
     *
     * @param KEY_VALUE : key
     * @param defaultValue : default value
     * @return value at key. If no metadata is available, return default value.
     */
    public static int getConfigValueAsInt(String KEY_VALUE, int defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        ApplicationInfo ai = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (ai != null && ai.metaData != null) {
            return ai.metaData.getInt(KEY_VALUE, defaultValue);
        }

        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", KEY_VALUE);
        return defaultValue;
    }

    /**
     *
     * @param KEY_VALUE : key
     * @return value at key. If key does not exists, return 0.
     */
    public static double getConfigValueAsDouble(String KEY_VALUE) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        return getConfigValueAsDouble(KEY_VALUE, 0);
    }

    /**
     *
     * @param KEY_VALUE : key
     * @param defaultValue : default value
     * @return value at key. If no metadata is available, return default value.
     */
    public static double getConfigValueAsDouble(String KEY_VALUE, double defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        ApplicationInfo ai = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (ai != null && ai.metaData != null) {
            Object value = ai.metaData.get(KEY_VALUE);
            return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
        }

        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", KEY_VALUE);
        return defaultValue;
    }

    /**
     *
     * @param KEY_VALUE : key
     * @return value at key. If key does not exists, return false.
     */
    public static boolean getConfigValueAsBoolean(String KEY_VALUE) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        return getConfigValueAsBoolean(KEY_VALUE, false);
    }

    /**
     *
     * @param KEY_VALUE : key
     * @param defaultValue : default value
     * @return value at key. If no metadata is available, return default value.
     */
    public static boolean getConfigValueAsBoolean(String KEY_VALUE, boolean defaultValue) {
        Log.Helper.LOGPUBLICFUNCS(LOG_TITLE);

        ApplicationInfo ai = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
        if (ai != null && ai.metaData != null) {
            return ai.metaData.getBoolean(KEY_VALUE, defaultValue);
        }

        Log.Helper.LOGES(LOG_TITLE, "Config value of key '%s' cannot be retrieved.", KEY_VALUE);
        return defaultValue;
    }

}
