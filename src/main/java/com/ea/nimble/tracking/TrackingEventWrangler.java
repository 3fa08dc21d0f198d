/*
 * Nimble component that passes named events to the tracking component, logging each one at debug
 * level first.
 */
package com.ea.nimble.tracking;

import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;

import java.util.HashMap;

/** Logs Nimble's own standard events (NIMBLESTANDARD::*) through tracking. */
public class TrackingEventWrangler extends Component implements LogSource {
    @Override
    public String getComponentId() {
        return "com.ea.nimble.tracking.eventwrangler";
    }

    @Override
    public String getLogSourceTitle() {
        return "TrackingEvents";
    }

    public void logAndCheckEvent(String eventName) {
        Log.Helper.LOGD(this, "logAndCheckEvent(%s)", eventName);
        // The tracking component is looked up again on every call, and the event always goes out
        // with an empty parameter map.
        Tracking.getComponent().logEvent(eventName, new HashMap<String, String>());
    }
}
