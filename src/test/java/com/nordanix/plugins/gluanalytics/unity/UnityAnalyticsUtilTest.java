/*
 * Checks that Unity's telemetry calls turn into analytics-stream records with the fields each
 * argument maps to. The first test logs several kinds of event and waits only for the last one.
 * The second turns usage sharing off and checks that only the config's critical events get
 * through. It also checks that an event value that is not a whole number is refused.
 */
package com.nordanix.plugins.gluanalytics.unity;

import static com.nordanix.plugins.gluanalytics.AnalyticsWorld.*;
import static org.junit.Assert.*;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Unity's telemetry calls reach the analytics stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsWorld.ProcessMemory.class)
public class UnityAnalyticsUtilTest {

    @Test
    public void unityTelemetryIsRecorded() throws Exception {
        Analytics analytics = start(NO_CONFIG_UPDATE);
        awaitRecord("\"n\":\"SESSION_START\"");
        analytics.setUserIdentifier("player-7");
        // The arguments map onto the record as "arena" to st1, "win" to st2, "3" to v, "7" to l
        // and the JSON to json_data, with i set to SDK_CUSTOM.
        UnityAnalyticsUtil.logEvent(analytics, "LEVEL_UP", "arena", "win", null, "3", "7", "{\"belt\":\"gold\"}");
        UnityAnalyticsUtil.logInAppPurchaseInUsd(analytics, 4.99, "gems_100", "m1", "main", "t1", 10, 20, 30, "{\"ft\":1}");
        UnityAnalyticsUtil.logMissionFailed(analytics, "m1", "KO", "main", "t1", 10, 20, 30, null);
        UnityAnalyticsUtil.logCurrencySink(analytics, 50, "gems", "glove", "Glove", "m1", null, "main", 10, 20, 30, null);
        UnityAnalyticsUtil.logAdvertisementOpportunity(analytics, "after_fight", "coins", 1, false, null);

        // The ad opportunity is logged last, so the tests treat its record as the point by which
        // the earlier ones have arrived.
        awaitRecord("\"st2\":\"AD_OPPORTUNITY\"");
        String event = find(records, "\"n\":\"LEVEL_UP\"");
        // Custom events go to the glu_mobile_kinesis_qa stream.
        assertTrue(event, event.startsWith("glu_mobile_kinesis_qa "));
        assertTrue(event, event.contains("\"st1\":\"arena\",\"st2\":\"win\",\"i\":\"SDK_CUSTOM\",\"v\":3,\"l\":7,\"json_data\":{\"belt\":\"gold\"}"));
        assertTrue(event, event.contains("\"uid\":\"player-7\""));
        // The purchase's 4.99 USD is recorded in cents as v 499.
        assertNotNull(find(records, "\"st1\":\"IAP\",\"st2\":\"IAP_SUCCESS\",\"i\":\"SDK_STANDARD\",\"v\":499"));
        // A free trial ("ft": 1) is revenue without an amount.
        String revenue = find(records, "\"event_type\":\"mtu\"");
        assertTrue(revenue, revenue.contains("\"ft\":1") && !revenue.contains("\"v\":"));
        // Unity's mission id is the mission's, its failure id the failure's.
        String failed = find(records, "\"st2\":\"MISSION_FAILED\"");
        assertTrue(failed, failed.contains("\"st3\":\"KO\"") && failed.contains("\"m1\""));
        // The currency sink is recorded under st1 ECO.
        assertNotNull(find(records, "\"st1\":\"ECO\""));
    }

    @Test
    public void usageSharingOffKeepsOnlyTheGamesCriticalEvents() throws Exception {
        // The config lists BAN as the game's only critical event.
        Analytics analytics = start(NO_CONFIG_UPDATE + ",\"gluAnalytics\":{\"applicationName\":\"ufc\",\"criticalEvents\":[\"BAN\"]}");
        awaitRecord("\"n\":\"SESSION_START\"");
        UnityAnalyticsUtil.setCustomProperties(analytics, "{\"usageSharing\":false}");
        // The properties given as JSON are read back through getCustomProperties.
        assertFalse(UnityAnalyticsUtil.getCustomProperties(analytics).usageSharing);
        UnityAnalyticsUtil.logEvent(analytics, "HIDDEN", null, null, null, null, null, null);
        UnityAnalyticsUtil.logEvent(analytics, "BAN", null, null, null, null, null, null);
        UnityAnalyticsUtil.logMissionStarted(analytics, "m2", "main", "t1", 0, 0, 0, null);
        // MISSION_STARTED is logged after HIDDEN and BAN, so its arrival is taken as the point by
        // which both would have been recorded.
        awaitRecord("\"st2\":\"MISSION_STARTED\"");
        assertNotNull(find(records, "\"n\":\"BAN\""));
        assertNull(find(records, "HIDDEN"));
        // The value string is read as a whole number, so "4.2" throws.
        assertThrows(NumberFormatException.class,
                () -> UnityAnalyticsUtil.logEvent(analytics, "LEVEL_UP", null, null, null, "4.2", null, null));
    }
}
