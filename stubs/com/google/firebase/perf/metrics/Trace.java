/* Stand-in for a Firebase Performance trace (see FirebasePerformance). */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {

    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final Map<String, Long> mMetrics = new LinkedHashMap<>();
    private long mStartTime = -1;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Logs each time it is called after start, unlike Firebase, which ignores stop on a trace
     * already stopped.
     */
    public void stop() {
        if (mStartTime < 0 || !FirebasePerformance.getInstance().isPerformanceCollectionEnabled()) {
            return;
        }
        Log.d("FirebasePerformance", "trace " + mName + " " + (SystemClock.elapsedRealtime() - mStartTime)
                + " ms, attributes " + mAttributes + ", metrics " + mMetrics);
    }

    /**
     * No five-attribute limit as in Firebase.
     */
    public void putAttribute(String attribute, String value) {
        mAttributes.put(attribute, value);
    }

    public void removeAttribute(String attribute) {
        mAttributes.remove(attribute);
    }

    public void putMetric(String metricName, long value) {
        mMetrics.put(metricName, value);
    }

    public void incrementMetric(String metricName, long incrementBy) {
        mMetrics.merge(metricName, incrementBy, Long::sum);
    }
}
