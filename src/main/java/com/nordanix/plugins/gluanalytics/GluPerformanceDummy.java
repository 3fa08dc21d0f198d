/*
 * A no-op IPerformance: every sampling, lifecycle and wiring call does nothing, and perfGetValues
 * builds a new PerfMeasure on each call.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public class GluPerformanceDummy implements IPerformance {

    @Override
    public void perfSampleStart(String placement, int action, Map<String, ?> handlerParams) {
    }

    @Override
    public PerfMeasure perfGetValues() {
        return new PerfMeasure();
    }

    @Override
    public boolean perfSampleAction(String placement, int action) {
        // Always returns true for any placement and action, whereas SharedPreferencesAnalytics
        // returns false from the same method.
        return true;
    }

    @Override
    public void perfSampleEnd(String placement, Map<String, ?> handlerParams) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void internal_SetAnalytics(IAnalytics analytics)
    {
    }

    @Override
    public void internal_LogLaunchOverhead()
    {
    }
}
