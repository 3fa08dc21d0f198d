/*
 * Performance sampler with IAnalytics's sampling and lifecycle calls, a setter that hands it an
 * IAnalytics, and a launch-overhead logging call.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public interface IPerformance {
    void perfSampleStart(String placement, int type, Map<String, ?> data);

    PerfMeasure perfGetValues();

    boolean perfSampleAction(String placement, int action);

    void perfSampleEnd(String placement, Map<String, ?> data);

    void onResume();

    void onPause();

    void destroy();

    void internal_SetAnalytics(IAnalytics analytics);

    void internal_LogLaunchOverhead();
}
