/*
 * Keeps a few lifetime counters in SharedPreferences and ignores every other analytics call. init
 * stores the install time on first run, bumps the total and per-version run counts, and starts a
 * session timer; onPause adds the seconds since the last onResume to a running session total.
 * internal_trackRevenueInUsd converts a USD price to cents and adds it to a stored lifetime value.
 * Each counter update reads the stored value, adds to it and writes the sum back. The event, perf
 * and identity methods are empty, and the custom-property and geo getters return null.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.util.Map;

public class SharedPreferencesAnalytics implements IAnalytics {

    private final YLogger mLog = YLogger.create(getClass());
    private final long mVersionCode;
    private final SharedPreferences mPreferences;

    private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";
    private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
    private static final String PROP_RUN_COUNT = "run-count";
    /**
     * Suffixed with the package version code, so for version 42 the key is run-count-42 and each
     * version keeps its own count.
     */
    private static final String PROP_RUN_COUNT_VERSION_X = "run-count-";
    private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";

    public SharedPreferencesAnalytics(Context context, SharedPreferences prefs) {
        mPreferences = prefs;
        // Read once at construction; incrementRunCounts uses this value for the per-version key.
        mVersionCode = Common.packageVersionCode(context);
    }

    @Override
    public void init(IAnalyticsCallback callbackTarget) {
        trackInstall();
        incrementRunCounts(mVersionCode);
        onResume();
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    /**
     * Start of the current session in epoch seconds; set by onResume and read by onPause.
     */
    private long mStartTime;
    @Override
    public void onResume() {
        this.mStartTime = timestamp();
    }

    @Override
    public void onPause() {
        final long now = timestamp();
        // Clamped at zero so a clock set back between resume and pause never reduces the total:
        // resume at 1000 s and pause at 1090 s adds 90.
        long delta = Math.max(0L, now - mStartTime);
        incrementSessionDuration(delta);
    }


    @Override
    public void logEvent(String eventName, String st1, String st2, String st3, Long v, Long v2, Map<String, ?> extra) {
    }

    @Override
    public void internal_logEvent(String providerName, String eventName, String appID, String userRecordID, Long revenueInCents, Long revenueInCents2, Map<String, ?> data) {

    }

    @Override
    public void internal_logEvent_adImpression(String providerName, String networkName, String placementName, String placementID, BigDecimal payout, Long revenueInCents2, Map<String, ?> data) {
    }

    @Override
    public void internal_logCpuEvent(final Map<String, ?> data) {
    }

    @Override
    public void internal_perfEvent(String name, String st1, String st2, String st3, String source, Map<String, Object> data) {
    }

    @Override
    public void perfSampleStart(String placement, int action, Map<String, ?> handlerParams) {
    }

    @Override
    public PerfMeasure perfGetValues() {
        return new PerfMeasure();
    }

    @Override
    public boolean perfSampleAction(String placement, int action) {
        // Returns false for every placement and action.
        return false;
    }

    @Override
    public void perfSampleEnd(String placement, Map<String, ?> handlerParams) {
    }

    @Override
    public void setUserIdentifier(final String userId) {
    }

    @Override
    public void setCustomProperties(final Map<String, Object> props) {
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        return null;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return null;
    }

    @Override
    public void internal_updatePSValue(final String src, final boolean isStrictSrc, final String psName,
            final String psId, final String psPath, final String psValue, final String psOp,
            final String txnId) {
    }

    @Override
    public void internal_pinpointAttribute(final String attribute, final String values, final String id, final Map<String, Object> data) {
    }

    @Override
    public void internal_addGluIdentity(final String gluIdentityName, final String gluIdentityValue) {
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
    }

    @Override
    public void userAgedUp() {
    }

    @Override
    public void setEATargetedMarketing(final boolean enable) {
    }

    @Override
    public void internal_crossPromoLink(String promo, String userId) {
    }

    @Override
    public void internal_setRevID(final String revID, final String platformDestCode, final boolean isNewID) {
    }

    // -----------------------------------
    // LTV & Session Duration

    @Override
    public void internal_trackRevenueInUsd(double price, String currencyCode, String countryCode, String quantity, Map<String, ?> extra) {
        // Get the current cumulative lifetime-value to date.
        // Increment this value and store it back to the preferences.
        final long ltvInCents = Conversion.usdToCents(price);
        // A missing key reads as 0, so the first purchase stores only its own cents; with 499
        // stored and usdToCents returning 99, 598 is written.
        final long storedLtv = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read here already sees the new total.
        mPreferences.edit().putLong(PROP_LIFETIME_VALUE_CENTS, storedLtv + ltvInCents).apply();
    }

    // -----------------------------------
    // Helpers
    // -----------------------------------

    private static long timestamp() {
        // Seconds, not milliseconds: the install timestamp, session start and session durations
        // all use this unit.
        return System.currentTimeMillis() / 1000;
    }

    private void trackInstall() {
        final long storedTimestamp = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0);
        // 0 means no install time is stored yet, so only the first init writes it and later runs
        // keep the original value.
        if (storedTimestamp == 0) {
            final long timestamp = timestamp();

            mLog.i("LIFECYCLE.INSTALL.TIMESTAMP", "v", timestamp);
            mPreferences.edit().putLong(PROP_INSTALL_TIMESTAMP, timestamp).apply();
        }
    }

    private void incrementSessionDuration(final long duration) {
        final long sessionDuration = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0);
        mPreferences.edit().putLong(PROP_TOTAL_SESSION_DURATION, sessionDuration + duration).apply();
    }

    private void incrementRunCounts(final long versionCode) {
        final int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
        final int runCountThisVersion = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + versionCode, 0);
        // Both keys go through one editor and one apply; with 5 earlier runs on a first launch of
        // version 42, run-count becomes 6 and run-count-42 becomes 1.
        mPreferences.edit().putInt(PROP_RUN_COUNT, runCount + 1).putInt(PROP_RUN_COUNT_VERSION_X + versionCode, runCountThisVersion + 1).apply();
    }
}
