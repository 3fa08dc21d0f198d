/*
 * General helpers used across the ads code: argument checks, exception rethrowing, null-aware map
 * access, posting work to the main thread, device and advertising ids, encoding user ids to and
 * from Base64 JSON, and storing maps as JSON in SharedPreferences. All members are static, and
 * only the main-thread Handler is shared state.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Common {
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void require(final boolean requirement) {
        if (!requirement) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(final boolean requirement, final String message) {
        if (!requirement) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns. The RuntimeException return type lets callers write "throw
     * propagate(e)" so the compiler sees the branch end. Errors and RuntimeExceptions are rethrown
     * as they are; checked exceptions are wrapped.
     */
    public static RuntimeException propagate(final Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new RuntimeException(throwable);
    }

    public static String emptyToNull(final String s) {
        // Only the empty string is turned into null; null and non-empty strings pass through
        // unchanged.
        return s == null || s.length() > 0 ? s : null;
    }

    public static <T> T or(final T v1, final T v2) {
        return v1 != null ? v1 : v2;
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (final Exception e) {
            throw propagate(e);
        }
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> shallowClone(final Map<K, V> map) {
        if (map == null) {
            return null;
        }
        final Map<K, V> ret = createMap();
        ret.putAll(map);
        return ret;
    }

    /**
     * An absent key and a key mapped to null are treated differently. For a map {"a": null},
     * get(map, "a", "x") returns null, while get(map, "b", "x") returns "x".
     */
    public static <K, V> V get(final Map<K, V> map, final K key, final V defValue) {
        if (null == map || null == key) {
            return defValue;
        }
        final V v = map.get(key);
        return v != null || map.containsKey(key) ? v : defValue;
    }

    public static <K, V> V get(final Map<K, V> map, final K key) {
        return get(map, key, null);
    }

    public static boolean isEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later. A false result from
     * post becomes an IllegalStateException.
     */
    public static void runOnUIThread(final Runnable runnable) {
        require(runnable != null, "runnable == null");
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(final Runnable runnable, final long delayMS) {
        require(runnable != null, "runnable == null");
        if (!mainHandler.postDelayed(runnable, delayMS)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    /**
     * Based on nanoTime, so it is monotonic but not wall-clock time; for example, 2,500,000 ns
     * gives 2.
     */
    public static long msTimestamp() {
        return System.nanoTime() / 1000000;
    }

    public static String getGAID(final Context applicationContext) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
            return info.getId();
        } catch (Exception e) {
            // Any failure while fetching the id yields an empty string rather than an exception.
            return "";
        }
    }

    public static String getAdMobTestDeviceID(final Context applicationContext) {
        final String androidID = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5(androidID).toUpperCase(Locale.US);
    }

    public static Map<String, Object> getMapFromUserID(final String userID) {
        try {
            // Maps the URL-safe alphabet back to standard Base64 before decoding. Any decode or
            // parse failure yields an empty mutable map.
            byte[] data = Base64.decode(userID.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            String currentUserID = new String(data, "UTF-8");
            return JsonUtil.parseJsonObject(currentUserID);
        } catch (Exception e) {
            return createMap();
        }
    }

    public static String getUserIDFromMap(Map<String, Object> map) {
        // The inverse of getMapFromUserID: JSON encoded as UTF-8, then URL-safe Base64 with no
        // line breaks.
        return Base64.encodeToString(JsonUtil.toJson(map).getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP).trim();
    }

    /**
     * Round-trips through the map form. An id that cannot be decoded comes back as the encoding of
     * an empty map.
     */
    public static String removeRevIDAndSessionIDFromUserID(String userID) {
        Map<String, Object> newUserIDMap = Common.getMapFromUserID(userID);
        newUserIDMap.remove("revId");
        newUserIDMap.remove("sessionId");
        return Common.getUserIDFromMap(newUserIDMap);
    }

    private static String md5(final String input) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final BigInteger md5Data = new BigInteger(1, md.digest(input.getBytes()));
            // Signum 1 keeps the digest non-negative, and %032X left-pads with zeros to 32
            // uppercase hex digits.
            return String.format("%032X", md5Data);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static Map<String, Object> loadMap(SharedPreferences perf, String key) {
        String str = perf.getString(key, "");
        Map<String, Object> result = new HashMap<>();
        // A missing key reads as "". If parsing throws, the empty HashMap created above is
        // returned.
        try {
            result = JsonUtil.parseJsonObject(str);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public static void saveMap(SharedPreferences perf, String key, Map<String, Object> map) {
        SharedPreferences.Editor edit = perf.edit();
        edit.putString(key, JsonUtil.toJson(map));
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        edit.apply();
    }

    public static Map<String, String> mapSSFromConfig(final Map<String, Object> config) {
        Map<String, String> ret = createMap();
        if (config != null) {
            for (Map.Entry<String, Object> kv : config.entrySet()) {
                // Each value is cast to String, so a non-string value throws ClassCastException;
                // null values are stored as null.
                ret.put(kv.getKey(), (String) kv.getValue());
            }
        }
        return ret;
    }
}
