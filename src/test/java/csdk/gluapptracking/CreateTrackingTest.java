/*
 * Checks each way the tracking plug-in is created: by the engine factory with options, by the
 * Unity factory from JSON strings, under a debug GDPR status, when disabled by config, and from
 * bad input. Trackers are set up on a thread of their own. So the tests wait with
 * TrackingHost.await for Singular calls or bus events, and they catch failures on that thread with
 * a default uncaught exception handler.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;

import com.singular.sdk.Singular;
import com.unity3d.player.UnityPlayer;

import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine and a Unity host create the plug-in; its trackers are built on a thread of their own, from its privacy status. */
@RunWith(RobolectricTestRunner.class)
public class CreateTrackingTest {
    private final TrackingHost host = new TrackingHost();

    @Test
    public void theEngineCreatesTrackingAndItsFirstCallsWaitForTheTrackers() {
        // The userIdentifier option becomes Singular's custom user id right after init.
        IGluAppTracking tracking = new GluAppTrackingFactory(host.game.get())
                .createAppTracking(TrackingHost.config(""), Map.of("userIdentifier", "player-1"));
        // Logged at once, before the trackers exist. The expected order shows the event is held
        // and sent after init, the user id and session_attribution.
        tracking.logEvent("boot");

        TrackingHost.await(() -> TrackingHost.singular().contains("event boot"));
        assertEquals(List.of("init app-key for com.ea.gp.easportsufc2", "custom user id player-1",
                "event session_attribution", "event boot"), TrackingHost.singular());
        assertEquals(Map.of("name", "GluAppTracking", "version", "4.3.0-566dd05"), host.data("#sdk.evt initialized"));
        assertNotNull(host.firebase("boot"));
        tracking.destroy();
        // The "destroyed" event carries only the name, while "initialized" also carried the
        // version.
        assertEquals(Map.of("name", "GluAppTracking"), host.data("#sdk.evt destroyed"));
    }

    @Test
    public void aUnityHostCreatesTrackingFromJsonStrings() {
        // Set first, because the Unity factory is given no activity.
        UnityPlayer.currentActivity = host.game.get();
        IGluAppTracking tracking = new UnityGluAppTrackingFactory()
                .createAppTracking("Tracker", TrackingHost.config(""), "{\"userIdentifier\":\"unity-2\"}");

        TrackingHost.await(() -> host.data("#sdk.evt initialized") != null);
        assertTrue(TrackingHost.singular().contains("custom user id unity-2"));
        tracking.destroy();
    }

    @Test
    public void trackingWaitsForEAsMarketingConsentFromTheDebugPrivacyStatus() {
        // The debug status marks GDPR as applying, and one config entry is removed. Singular
        // starts with all tracking stopped and data sharing limited until consent arrives.
        IGluAppTracking held = host.create(TrackingHost.config("\"debug\":{\"gdprApplies\":true}")
                .replace("\"eaTargetedMarketingStopsTracking\":true,", ""), null);
        assertTrue(Singular.isAllTrackingStopped());
        assertTrue(Singular.getLimitDataSharing());

        // With consent and targeted marketing both true, both restrictions are lifted.
        host.command("updateGDPRConsentStatus", Map.of("gdprApplies", true, "hasConsent", true, "eaTargetedMarketing", true));
        assertFalse(Singular.isAllTrackingStopped());
        assertFalse(Singular.getLimitDataSharing());
        held.destroy();
    }

    @Test
    public void aDisabledPlugInTracksNothing() {
        List<String> said = Collections.synchronizedList(new ArrayList<>());
        // Captures the factory logger's messages, where the disabled plug-in reports itself.
        Logger.getLogger(GluAppTrackingFactory.class.getName()).addHandler(new Handler() {
            @Override public void publish(LogRecord record) { said.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        IGluAppTracking tracking = new GluAppTrackingFactory(host.game.get()).createAppTracking(
                "{\"csdk\":{\"disabled\":{\"gluAppTracking\":true},\"gluAppTracking\":{\"disabled\":{\"configUpdate\":true}}}}",
                null);
        // Waits for the log line that reports the plug-in disabled. After it, logEvent and destroy
        // produce no Singular call and no bus event.
        TrackingHost.await(() -> said.contains("#evu[\"CONFIG\",\"SDK\",\"gluAppTracking\",{\"enabled\":false}]"));
        tracking.logEvent("hidden");
        tracking.destroy();
        assertTrue(TrackingHost.singular().isEmpty());
        assertNull(host.data("#sdk.evt initialized"));
        assertNull(host.data("#sdk.evt destroyed"));
    }

    @Test
    public void badConfigFailsOnTheCallersThreadAndAMissingKeyOnTheTrackersThread() {
        // Truncated JSON fails inside createAppTracking, on the caller's thread.
        assertThrows(RuntimeException.class,
                () -> new GluAppTrackingFactory(host.game.get()).createAppTracking("{\"csdk\":", null));

        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));
        // The config has no Singular API key. Creation still returns, but the tracker thread
        // throws, and the default handler records the exception.
        IGluAppTracking tracking = new GluAppTrackingFactory(host.game.get()).createAppTracking(
                "{\"csdk\":{\"gluAppTracking\":{\"disabled\":{\"configUpdate\":true}}}}", null);
        // Never delivered, since the trackers were not built.
        tracking.logEvent("lost");

        TrackingHost.await(() -> failure.get() != null);
        assertEquals("Singular API key is null or empty.", failure.get().getMessage());
        assertNull(host.data("#sdk.evt initialized"));
        assertTrue(TrackingHost.singular().isEmpty());
    }
}
