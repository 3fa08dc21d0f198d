/*
 * Checks the identity one client gets from the world's services: a device id, a session id, a
 * revenue id built on the device id, and a geo location. It also checks that each kind of session
 * record reaches Kinesis. The test then makes the session service refuse, pauses and resumes the
 * client, and checks that the new session has no id while the device id stays the same.
 */
package com.nordanix.plugins.gluanalytics;

import static com.nordanix.plugins.gluanalytics.AnalyticsWorld.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sessions and identity: ids, session id and geo from the services, session records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsWorld.ProcessMemory.class)
public class GluAnalyticsSessionTest {

    @Test
    public void aSessionGetsItsIdsAndIsRecorded() throws Exception {
        Analytics analytics = start(NO_CONFIG_UPDATE);
        // SESSION-1 is the session service's default answer, and the client passes the id on over
        // the bus.
        awaitBus("#csdk.gluAnalytics.evt sessionID {id=SESSION-1}");
        String device = analytics.getAnalyticsDeviceIdentifier();
        assertFalse(device.isEmpty());
        assertEquals("SESSION-1", analytics.getSessionIdentifier());
        // The revenue id is the device id followed by an underscore and a suffix.
        assertTrue(analytics.getRevenueIdentifier().startsWith(device + "_"));
        assertNotNull(find(requests, "GET /session/v1/sessions/games/ufc-pps/devices/" + device));
        await(() -> analytics.getGeoLocation() != null);
        assertEquals("SE", analytics.getGeoLocation().isoCode);
        for (String type : new String[] {"\"event_type\":\"apa\"", "\"n\":\"APP_START\"", "\"event_type\":\"pgr\""}) {
            awaitRecord(type);
        }
        // The session start record carries the device id in its s field.
        assertTrue(find(records, "\"n\":\"SESSION_START\"").contains("\"s\":\"" + device + "\""));

        // A session service that refuses: the next session goes without an id.
        sessionAnswer = "{\"status\":{\"code\":5000,\"errorMessage\":\"busy\"}}";
        analytics.onPause();
        awaitRecord("\"n\":\"SESSION_STOP\"");
        // Resuming has to make at least two new requests before the session id is read, so that
        // the refused session request is among them.
        int asked = requests.size();
        analytics.onResume();
        await(() -> requests.size() > asked + 1);
        // When the service answers code 5000, the session id is empty rather than the old
        // SESSION-1.
        assertEquals("", analytics.getSessionIdentifier());
        assertEquals(device, analytics.getAnalyticsDeviceIdentifier());
    }
}
