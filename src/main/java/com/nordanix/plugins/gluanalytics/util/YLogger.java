package com.nordanix.plugins.gluanalytics.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Logs each event as "#evu" followed by a JSON array of the event name and one object built from
 * the key/value pairs that follow it. An odd last element is not read; an "e" pair holding a
 * Throwable is logged with its stack.
 */
public class YLogger {
    private final Logger log;

    public YLogger(final Logger log) {
        this.log = log;
    }

    public static YLogger create(final Class<?> cls) {
        return create(cls.getName());
    }

    public static YLogger create(final String name) {
        return new YLogger(Logger.getLogger(name));
    }

    public void v(final String event, final Object... params) {
        log(Level.FINE, event, params);
    }

    public void i(final String event, final Object... params) {
        log(Level.INFO, event, params);
    }

    public void e(final String event, final Object... params) {
        log(Level.SEVERE, event, params);
    }

    private void log(final Level level, final String event, final Object... params) {
        if (!log.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        try {
            final JSONStringer json = new JSONStringer().array().value(event).object();
            for (int i = 0; i + 1 < params.length; i += 2) {
                // Keys that are null or not a String are skipped.
                if (params[i] instanceof String) {
                    JsonUtil.optKeyValue(json, (String) params[i], params[i + 1]);
                    if ("e".equals(params[i]) && params[i + 1] instanceof Throwable) {
                        thrown = (Throwable) params[i + 1];
                    }
                }
            }
            log.log(level, "#evu" + json.endObject().endArray(), thrown);
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
    }
}
