/*
 * Declares what an analytics backend must answer: lifecycle calls, performance sampling, event and
 * revenue logging, player-state and identity updates, and privacy settings. The callback passed to
 * init is how a backend reports back, as init results, user-id changes, session updates and
 * targeted-ads changes.
 */
package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One analytics backend: Analytics fans each call out to every backend it wraps.
 */
public interface IAnalytics {
    /**
     * Keeps the callback that the backend later uses for onInit, onUserIdChanged,
     * recordAnalyticsRequest and the other reports.
     */
    void init(IAnalyticsCallback callback);

    void destroy();

    void onResume();

    void onPause();

    void perfSampleStart(String placement, int type, Map<String, ?> data);

    void perfSampleEnd(String placement, Map<String, ?> data);

    /**
     * Returns the running sample's values, with -1 in any field that was not measured.
     */
    PerfMeasure perfGetValues();

    boolean perfSampleAction(String placement, int action);

    void logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> data);

    void internal_logCpuEvent(Map<String, ?> data);

    void internal_logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> data);

    /**
     * Has the same shape as internal_logEvent, except that the value is a BigDecimal rather than a
     * Long.
     */
    void internal_logEvent_adImpression(String n, String st1, String st2, String st3, BigDecimal v, Long l, Map<String, ?> data);

    GeoLocation getGeoLocation();

    void internal_updatePSValue(String userId, boolean isDeviceValue, String name, String mapKey, String fullType,
                                String val, String op, String reqId);

    void internal_pinpointAttribute(String name, String value, String userId, Map<String, Object> data);

    void internal_addGluIdentity(String idType, String idValue);

    void internal_crossPromoLink(String srcBundleId, String srcUserId);

    void internal_setRevID(String revId, String platform, boolean synced);

    void internal_trackRevenueInUsd(double price, String st1, String st2, String st3, Map<String, ?> data);

    void internal_perfEvent(String n, String st1, String st2, String st3, String source, Map<String, Object> data);

    void setUserIdentifier(String userId);

    void setCustomProperties(Map<String, Object> properties);

    /**
     * Returns a map typed Map<String, Object>, so callers must cast each value they read.
     */
    Map<String, Object> getCustomProperties();

    void shortcircuitEATargetedMarketingOff();

    void userAgedUp();

    void setEATargetedMarketing(boolean enabled);
}
