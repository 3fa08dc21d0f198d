package csdk.gluapptracking.util.log;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.JsonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Logs each event as "#evu" followed by a JSON array of its three tags (null tags left out) and
 * one object built from the key/value pairs that follow them. An odd last element is not read.
 */
public class YLogger {
    public YLogger(final Logger log) {
        this.log = log;
    }

    /**
     * Each level method checks isLoggable first, so formatting and the throwable search are
     * skipped when the level is off.
     */
    public void t(final String st1, final String st2, final String st3, final Object... params) {
        log(Level.FINEST, st1, st2, st3, params);
    }

    public void d(final String st1, final String st2, final String st3, final Object... params) {
        log(Level.FINE, st1, st2, st3, params);
    }

    public void i(final String st1, final String st2, final String st3, final Object... params) {
        log(Level.INFO, st1, st2, st3, params);
    }

    public void w(final String st1, final String st2, final String st3, final Object... params) {
        log(Level.WARNING, st1, st2, st3, params);
    }

    public void e(final String st1, final String st2, final String st3, final Object... params) {
        log(Level.SEVERE, st1, st2, st3, params);
    }

    public boolean isTraceEnabled() {
        return log.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    private void log(final Level level, final String st1, final String st2, final String st3, final Object[] params) {
        if (log.isLoggable(level)) {
            log.log(level, format(st1, st2, st3, params), findThrowable(params));
        }
    }

    private static String format(final String st1, final String st2, final String st3, final Object[] params) {
        try {
            // For tags ("A", null, "C") and params ("n", "a"), this builds ["A","C",{"n":"a"}].
            final JSONStringer json = new JSONStringer().array();
            for (final String tag : new String[]{st1, st2, st3}) {
                if (tag != null) {
                    json.value(tag);
                }
            }
            json.object();
            final int evenLen = params.length - params.length % 2;
            for (int i = 0; i < evenLen; i += 2) {
                // Keys that are null or not a String are skipped, so callers can pad with null pairs.
                if (params[i] instanceof String) {
                    JsonUtil.optKeyValue(json, (String) params[i], params[i + 1]);
                }
            }
            json.endObject().endArray();
            return "#evu" + json.toString();
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Returns the value of the first "e" key that holds a Throwable.
     */
    private static Throwable findThrowable(final Object[] params) {
        final int evenLen = params.length - params.length % 2;
        for (int i = 0; i < evenLen; i += 2) {
            if ("e".equals(params[i]) && params[i + 1] instanceof Throwable) {
                return (Throwable) params[i + 1];
            }
        }
        return null;
    }

    private final Logger log;
}
