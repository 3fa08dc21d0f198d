/*
 * Supplies device, revenue and session identifiers, the application name, the environment and
 * custom properties.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public interface IAnalyticsParametersGetter {
    String getAnalyticsDeviceIdentifier();

    String getAnalyticsApplicationName();

    String getAnalyticsEnvironment();

    String getRevenueIdentifier();

    String getSessionIdentifier();

    Map<String, Object> getCustomProperties();
}
