package csdk.glucustomersupport.util.log;

import android.text.TextUtils;

import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Formats a log event as "#evu" followed by a JSON array of the event name and one object built from
 * key/value pairs. Params form a flat list of pairs. If the count is odd and the last element is an
 * Object[], that array's pairs are added to the same object.
 */
public class YLogger {
    public static String format(final String event, final Object... params) {
        try {
            // For event "X" and params ("n", "a"), this builds ["X",{"n":"a"}].
            final JSONStringer json = new JSONStringer().array().value(event).object();
            appendPlistToJson(json, params);

            final Object[] plistTail = plistTail(params);
            if (plistTail != null) {
                appendPlistToJson(json, plistTail);
            }

            json.endObject().endArray();
            return "#evu" + json.toString();
        } catch (final JSONException e) {
            throw GluUtil.propagate(e);
        }
    }

    /**
     * Returns the value of the first "e" key that holds a Throwable, searching the head pairs before
     * the tail.
     */
    public static Throwable findThrowable(final Object... params) {
        final Throwable e = findThrowableNoTail(params);
        if (e != null) {
            return e;
        }

        final Object[] plistTail = plistTail(params);
        return plistTail != null ? findThrowableNoTail(plistTail) : null;
    }

    private static Throwable findThrowableNoTail(final Object... params) {
        final int evenLen = params.length - params.length % 2;
        for (int i = 0; i < evenLen; i += 2) {
            if (params[i] instanceof String && TextUtils.equals((String) params[i], "e")
                    && params[i + 1] instanceof Throwable) {
                return (Throwable) params[i + 1];
            }
        }
        return null;
    }

    /**
     * Returns null when the length is even or the odd last element is not an Object[].
     */
    private static Object[] plistTail(final Object[] params) {
        final int evenLen = params.length - params.length % 2;
        if (evenLen < params.length && params[evenLen] instanceof Object[]) {
            return (Object[]) params[evenLen];
        }
        return null;
    }

    private static void appendPlistToJson(final JSONStringer json, final Object[] params) throws JSONException {
        final int evenLen = params.length - params.length % 2;
        for (int i = 0; i < evenLen; i += 2) {
            // Keys that are null or not a String are skipped.
            if (params[i] instanceof String) {
                JsonUtil.optKeyValue(json, (String) params[i], params[i + 1]);
            }
        }
    }
}
