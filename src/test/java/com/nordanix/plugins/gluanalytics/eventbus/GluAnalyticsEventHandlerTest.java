/*
 * Acts as the other plug-ins by publishing commands on the shared bus, then follows each one to
 * its bus answer or its Kinesis record. The commands cover the player profile, PPS values, push
 * token, identities, rev id, config and consent. setUserID has to come first, because the profile
 * record checked afterwards must carry that uid.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import static com.nordanix.plugins.gluanalytics.AnalyticsWorld.*;
import static org.junit.Assert.*;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsWorld;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The other plug-ins' commands on the bus: player profile, identity and marketing records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsWorld.ProcessMemory.class)
public class GluAnalyticsEventHandlerTest {

    @Test
    public void busCommandsReachTheProfileIdentityAndMarketingStreams() throws Exception {
        // gluID set to false keeps the identity stream on, which the addIdentity command below
        // needs.
        Analytics analytics = start(",\"disabled\":{\"configUpdate\":true,\"gluID\":false}");
        awaitBus("#sdk.evt initialized");
        command("#sdk", "setUserID", Map.of("id", "player-7"));
        // The client answers setUserID with userIDChanged, and that answer includes a revID.
        awaitBus("userIDChanged {revID=");
        awaitRecord("\"n\":\"AndroidPlayer\"");
        // The profile record goes to the revtech_pps_update_qa stream, not the analytics stream.
        assertTrue(find(records, "\"n\":\"AndroidPlayer\"").startsWith("revtech_pps_update_qa "));
        assertTrue(find(records, "\"n\":\"AndroidPlayer\"").contains("\"uid\":\"player-7\""));

        command("#csdk.gluAnalytics", "updatePPSValue", Map.of("field", "belt", "type", "string", "val", "gold", "agg", "upsert"));
        awaitBus("recordAnalyticsRequest");
        // The p_eng record takes the command's field as its name.
        awaitRecord("\"event_type\":\"p_eng\",\"n\":\"belt\"");
        command("#csdk.gluAnalytics.pinpoint", "setPushToken", Map.of("val", "token-1"));
        awaitRecord("\"event_type\":\"mkt\",\"n\":\"devicetoken\"");
        command("#csdk.gluAnalytics", "addIdentity", Map.of("idKey", "email", "idValue", "a@example.org"));
        awaitRecord("revtech_gluid_update_qa ");
        assertTrue(find(records, "revtech_gluid_update_qa ").contains("\"a@example.org\""));

        // No Firebase app on this phone: the rev id reaches the client, and the handler does not fail.
        command("#csdk.gluAnalytics", "setRevID", Map.of("revID", "rev-7", "initialPlatform", "android"));
        await(() -> "rev-7".equals(analytics.getRevenueIdentifier()));
        // Had the handler thrown, the bus would have logged under this tag, so no logs means the
        // command was handled.
        assertTrue(ShadowLog.getLogsForTag("ServerEventBus").isEmpty());

        command("#csdk.gluAnalytics", "getConfig", Map.of());
        // The config answer is checked right after the command, without waiting, so the answer is
        // published before command returns.
        assertNotNull(find(busEvents, "config {appName=ufc, env=QA}"));
        // A teenager's consent turns internal targeted ads off for good.
        command("#csdk.gluAnalytics", "setUserConsentAttributes", Map.of("teen", "true"));
        command("#csdk.gluAnalytics", "setEATargetedMarketing", Map.of("eaTargetedMarketing", "true"));
        // Consent is set before targeted marketing, and the teen flag keeps internalTargetedAds
        // false even after a true.
        assertEquals(false, analytics.getCustomProperties().get("internalTargetedAds"));
    }
}
