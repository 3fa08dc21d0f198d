/*
 * Checks that TrackingWrangler forwards each call to the registered trackers, here observed
 * through the synergy tracker's pending-event list. Events logged before a session is active are
 * never queued. After the session starts and tracking is enabled, a SESSION_START event comes
 * first. Each logged event then carries its type, the session id, tracking attributes, the current
 * custom session data and its own parameters. Once tracking is disabled, logged events queue
 * nothing.
 */
package com.ea.nimble.tracking;

import static org.junit.Assert.*;

import com.ea.gp.easportsufc2.UFCMainActivity;
import com.ea.nimble.Base;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The tracking wrangler passes each call on to the registered trackers. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Test
    public void eachCallReachesTheTrackersAndEventsWaitForASession() {
        EmulatedDevice.useArm64Cpu();
        Robolectric.buildActivity(UFCMainActivity.class).setup();
        TrackingWrangler tracking = TrackingWrangler.getComponent();
        NimbleTrackingSynergyComponent synergy =
                (NimbleTrackingSynergyComponent) Base.getComponent("com.ea.nimble.trackingimpl.synergy");
        // A live view of the synergy tracker's queue, which grows as the wrangler forwards events.
        List<Map<String, String>> events = synergy.m_pendingEvents;

        tracking.logEvent("BEFORE_SESSION", Map.of());
        // No session is active yet, so the event is dropped instead of waiting in the queue.
        assertTrue(events.isEmpty());

        tracking.setSessionState(true);
        tracking.setEnable(true);
        // The session start is queued first, ahead of any logged event.
        assertEquals("NIMBLESTANDARD::SESSION_START", events.get(0).get("eventType"));
        tracking.setTrackingAttribute("build", "1.0");
        tracking.addCustomSessionData("mode", "career");
        tracking.addCustomSessionData("fighter", "red");
        tracking.removeCustomSessionData("fighter");
        tracking.logEvent("FIGHT", Map.of("round", "3"));
        // Removed custom data ("fighter") is absent; attributes, remaining custom data and the
        // event's own parameters all land in one map.
        assertEquals(Map.of("eventType", "FIGHT", "sessionId", tracking.getSessionId(), "build", "1.0",
                "mode", "career", "round", "3"), events.get(1));

        tracking.clearCustomSessionData();
        tracking.logEvent("AFTER_CLEAR", Map.of());
        // Clearing custom session data stops it being added to later events.
        assertFalse(events.get(2).containsKey("mode"));

        tracking.setEnable(false);
        tracking.setPostEnable(false);
        assertFalse(tracking.getEnable());
        assertFalse(tracking.getPostEnable());
        tracking.logEvent("DISABLED", Map.of());
        // Still three events: nothing is queued while tracking is disabled.
        assertEquals(3, events.size());
    }
}
