/*
 * Wraps a java.util.logging Logger with short level methods that turn an event name and a flat
 * key/value list into one structured message. Each level method checks isLoggable first. Then
 * format serializes the pairs to JSON, and findThrowable pulls an exception out of the same list
 * under the key "e", so the Logger receives both the text and a stack trace. An odd trailing
 * element that is an Object[] is read as a second pair list and merged into the same message.
 */
package csdk.gluads.util.log;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class YLogger {
    public YLogger(final Logger log) {
        this.log = log;
    }

    /**
     * Every level method has this shape: the level check comes first, so no formatting work is
     * done when the level is off.
     */
    public void t(final String event, final Object... params) {
        if (isTraceEnabled()) {
            log.log(Level.FINEST, format(event, params), findThrowable(params));
        }
    }

    public void d(final String event, final Object... params) {
        if (isDebugEnabled()) {
            log.log(Level.FINE, format(event, params), findThrowable(params));
        }
    }

    public void i(final String event, final Object... params) {
        if (isInfoEnabled()) {
            log.log(Level.INFO, format(event, params), findThrowable(params));
        }
    }

    public void w(final String event, final Object... params) {
        if (isWarnEnabled()) {
            log.log(Level.WARNING, format(event, params), findThrowable(params));
        }
    }

    public void e(final String event, final Object... params) {
        if (isErrorEnabled()) {
            log.log(Level.SEVERE, format(event, params), findThrowable(params));
        }
    }

    public boolean isTraceEnabled() {
        return log.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return log.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return log.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return log.isLoggable(Level.SEVERE);
    }

    /**
     * Builds "#evu" followed by a JSON array whose first item is the event name and whose second
     * is an object of the pairs. For ("LOAD", "n", "x", new Object[]{"v", 2}), the pair n/x is
     * written, the odd Object[] is found as the tail, and its pair v/2 goes into the same object.
     */
    private static String format(final String event, final Object... params) {
        try {
            final JSONStringer json = new JSONStringer().array().value(event).object();
            appendPlistToJson(json, params);

            final Object[] plistTail = plistTail(params);
            if (plistTail != null) {
                appendPlistToJson(json, plistTail);
            }

            json.endObject().endArray();
            return "#evu" + json.toString();
        } catch (final JSONException e) {
            // A serialization failure is converted through Common.propagate and thrown from the
            // logging call itself.
            throw Common.propagate(e);
        }
    }

    /**
     * Searches the main list first, so an "e" there wins over one in the tail.
     */
    private static Throwable findThrowable(final Object... params) {
        final Throwable e = findThrowableNoTail(params);
        if (e != null) {
            return e;
        }

        final Object[] plistTail = plistTail(params);
        return plistTail != null ? findThrowableNoTail(plistTail) : null;
    }

    private static Throwable findThrowableNoTail(final Object... params) {
        final int len = params.length;
        // Dropping the odd last index keeps i + 1 in range; with 3 items, evenLen is 2 and only
        // the first pair is read.
        final int evenLen = len - len % 2;
        for (int i = 0; i < evenLen; i += 2) {
            if (TextUtils.equals((String) params[i], "e")) {
                final Object value = params[i + 1];
                if (value instanceof Throwable) {
                    return (Throwable) value;
                }
            }
        }
        return null;
    }

    /**
     * Returns the unpaired last element only when the list has odd length and that element is an
     * Object[]; otherwise returns null.
     */
    private static Object[] plistTail(final Object[] params) {
        final int len = params.length;
        final int evenLen = len - len % 2;
        if (evenLen < len) {
            final Object last = params[evenLen];
            if (last instanceof Object[]) {
                return (Object[]) last;
            }
        }

        return null;
    }

    private final static void appendPlistToJson(final JSONStringer json, final Object[] params) throws JSONException {
        final int len = params.length;
        final int evenLen = len - len % 2;
        for (int i = 0; i < evenLen; i += 2) {
            final Object key = params[i];
            final Object val = params[i + 1];

            // Pairs whose key is not a String, null included, are skipped.
            if (key instanceof String) {
                JsonUtil.optKeyValue(json, (String) key, val);
            }
        }
    }

    private final Logger log;
}
