/*
 * Exercises the name-keyed trace registry that reports to Firebase Performance, and reads the
 * results from the log tags Robolectric captures. One test starts a trace, replaces and removes
 * attributes, overwrites and increments metrics, and stops it, expecting a single log line with
 * the final values. The other checks that a reused or missing name produces warnings under the
 * package's tag instead of exceptions, with only the one real trace reported.
 */
package com.ea.fuel.firebase.performancesdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The engine's named traces, with their attributes and metrics, reach Firebase Performance when stopped. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceSdkManagerTest {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void aStoppedTraceIsReportedWithItsAttributesAndMetrics() {
        PerformanceSdkManager.enable(true);
        // Expected to log a minimum fetch interval of 3600 seconds to Remote Config, per the first
        // assertion.
        PerformanceSdkManager.setMinimumFetchIntervalInSecondsForDevelopment();
        PerformanceSdkManager.createAndStartTrace("load_fight");
        PerformanceSdkManager.putTraceAttribute("load_fight", "arena", "octagon");
        PerformanceSdkManager.putTraceAttribute("load_fight", "mode", "career");
        PerformanceSdkManager.removeTraceAttribute("load_fight", "mode");
        PerformanceSdkManager.putTraceMetric("load_fight", "assets", 10);
        // putTraceMetric overwrites, so assets ends at 12; incrementTraceMetric adds, so retries
        // goes from 5 to 8.
        PerformanceSdkManager.putTraceMetric("load_fight", "assets", 12);
        PerformanceSdkManager.incrementTraceMetric("load_fight", "retries", 5);
        PerformanceSdkManager.incrementTraceMetric("load_fight", "retries", 3);
        PerformanceSdkManager.stopAndRemoveTrace("load_fight");

        assertEquals(List.of("minimum fetch interval 3600 s"), logs("FirebaseRemoteConfig"));
        List<String> traces = logs("FirebasePerformance");
        assertEquals(1, traces.size());
        // The duration is matched with \d+ because it depends on the clock; the line itself is
        // passed as the failure message.
        assertTrue(traces.get(0), traces.get(0).matches(
                "trace load_fight \\d+ ms, attributes \\{arena=octagon\\}, metrics \\{assets=12, retries=8\\}"));
    }

    @Test
    public void aDuplicateOrUnknownTraceNameOnlyWarns() {
        PerformanceSdkManager.createTrace("menu");
        // The name already exists from createTrace, so this call only warns; the stop below still
        // produces exactly one report.
        PerformanceSdkManager.createAndStartTrace("menu");
        PerformanceSdkManager.stopAndRemoveTrace("menu");
        // After stopAndRemoveTrace the name is gone, so this metric call and the second stop each
        // log the does-not-exist warning.
        PerformanceSdkManager.putTraceMetric("menu", "taps", 1);
        PerformanceSdkManager.stopAndRemoveTrace("menu");

        assertEquals(List.of("Trace: menu has already been created.",
                "Trace: menu does not exist. Please create the trace first.",
                "Trace: menu does not exist. Please create the trace first."), logs("fuel.firebase.performancesdk"));
        assertEquals(1, logs("FirebasePerformance").size());
    }
}
