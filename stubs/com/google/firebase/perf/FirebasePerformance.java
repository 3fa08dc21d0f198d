/*
 * Stand-in for Firebase Performance Monitoring (not served by the registries this project reaches).
 * No Firebase server is reachable: a stopped trace, with its attributes and metrics, is written to
 * the device log while collection is enabled.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private static FirebasePerformance sInstance;
    private boolean mCollectionEnabled = true;

    public static synchronized FirebasePerformance getInstance() {
        if (sInstance == null) {
            sInstance = new FirebasePerformance();
        }
        return sInstance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        mCollectionEnabled = enable;
    }

    public boolean isPerformanceCollectionEnabled() {
        return mCollectionEnabled;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }
}
