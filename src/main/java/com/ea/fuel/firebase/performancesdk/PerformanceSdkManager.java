/*
 * Keeps Firebase Performance traces in a static map keyed by a caller-chosen name, so callers
 * refer to traces by string. A trace must be created before it is started, given attributes or
 * metrics, or stopped. Each of those calls checks the map through doesTraceExist, and on a missing
 * name it only logs a warning and returns. stopAndRemoveTrace stops the trace and drops it from
 * the map, so the same name can be created again afterwards. enable switches performance
 * collection on or off, and a separate call sets the Remote Config minimum fetch interval.
 */
package com.ea.fuel.firebase.performancesdk;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class PerformanceSdkManager
{
    // region Constants
    private static final String LOG_TAG = "fuel.firebase.performancesdk";
    // endregion Constants

    // region Members
    private static HashMap<String, Trace> activeTraces = new HashMap<String, Trace>();
    // endregion Members
    
    // region Constructors
    // endregion Constructors
    
    // region Methods
    public static void enable(boolean enabled)
    {
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
    }
    
    public static void setMinimumFetchIntervalInSecondsForDevelopment()
    {
        try
        {
            // Sets to 1 hour interval
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            
            // The settings are applied asynchronously, so the catch only sees exceptions thrown
            // while building or submitting them, not a later failure of the task.
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings);
        }
        catch(Exception ex)
        {
            Log.i(LOG_TAG, "setMinimumFetchIntervalInSecondsForDevelopment error: " + ex.getMessage());
        }
    }

    public static void createTrace(String traceIdentifier)
    {
        // A duplicate name keeps the existing trace, which may already be running, and the new
        // request is only logged.
        if(activeTraces.containsKey(traceIdentifier))
        {
            Log.w(LOG_TAG, String.format("Trace: %s has already been created.", traceIdentifier));
            
            return;
        }    
        
        // The trace is stored unstarted; startTrace or createAndStartTrace begins the timing.
        Trace trace = FirebasePerformance.getInstance().newTrace(traceIdentifier);
        activeTraces.put(traceIdentifier, trace);
    }
    
    public static void startTrace(String traceIdentifier)
    {
        if(!doesTraceExist(traceIdentifier))
            return;
        
        Trace trace = activeTraces.get(traceIdentifier);
        trace.start();
    }
    
    public static void createAndStartTrace(String traceIdentifier)
    {
        // If the name already exists, createTrace only warns, and startTrace then still runs on
        // the existing trace.
        createTrace(traceIdentifier);
        startTrace(traceIdentifier);
    }
    
    public static void putTraceAttribute(String traceIdentifier, String attribute, String value)
    {
        if(!doesTraceExist(traceIdentifier))
            return;
        
        Trace trace = activeTraces.get(traceIdentifier);
        trace.putAttribute(attribute, value);
    }
    
    public static void removeTraceAttribute(String traceIdentifier, String attribute)
    {
        if(!doesTraceExist(traceIdentifier))
            return;
        
        Trace trace = activeTraces.get(traceIdentifier);
        trace.removeAttribute(attribute);
    }
    
    public static void putTraceMetric(String traceIdentifier, String metric, long value)
    {
        if(!doesTraceExist(traceIdentifier))
            return;
        
        Trace trace = activeTraces.get(traceIdentifier);
        // putMetric replaces the metric's value, while incrementMetric below adds to it; for
        // example, putting 5 and then incrementing by 3 leaves 8.
        trace.putMetric(metric, value);
    }

    public static void incrementTraceMetric(String traceIdentifier, String metric, long value)
    {
        if(!doesTraceExist(traceIdentifier))
            return;

        Trace trace = activeTraces.get(traceIdentifier);
        trace.incrementMetric(metric, value);
    }
    
    public static void stopAndRemoveTrace(String traceIdentifier)
    {
        if(!doesTraceExist(traceIdentifier))
            return;
        
        // The existence check above guarantees that remove returns a trace, so stop is never
        // called on null.
        Trace trace = activeTraces.remove(traceIdentifier);
        trace.stop();
    }
    // endregion Methods
    
    // region Native Methods
    // endregion Native Methods    
    
    // region Private Methods
    private static boolean doesTraceExist(String traceIdentifier)
    {
        // Every trace operation except creation goes through this check, which keeps a missing
        // trace from being dereferenced.
        if(!activeTraces.containsKey(traceIdentifier))
        {
            Log.w(LOG_TAG, String.format("Trace: %s does not exist. Please create the trace first.", traceIdentifier));
            
            return false;
        }
        
        return true;
    }
    // endregion Private Methods
} // PerformanceSdkManager
