/*
 * Checks that deep links opened through the host reach either a native engine listener or a Unity
 * game object. The Engine shadow replaces NativeAppTrackingListener's natives and records each
 * link and destroy with its native handle. In the Unity case, the message is read from
 * Robolectric's log under the UnityPlayer tag. Each test logs an event and waits for it in
 * Singular, so tracking is ready before the link opens.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** A deep link that Android opens reaches the engine's listener, or a Unity game object. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeepLinkTest.Engine.class)
public class DeepLinkTest {
    /**
     * Carries a passthrough query parameter, which the expected callback shows as the passThrough
     * value "promo".
     */
    private static final String LINK = "easportsufc2://fight/42?passthrough=promo";
    private final TrackingHost host = new TrackingHost();

    /** The engine's side of NativeAppTrackingListener's natives. */
    @Implements(NativeAppTrackingListener.class)
    public static class Engine {
        /**
         * Static and never cleared. The assertion expects exactly one link entry and one destroy
         * from the single test that creates a listener.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onDeepLinkEvent(long nativeData, DeepLinkEvent event) {
            calls.add(nativeData + " " + event.deepLink + " " + event.passThrough + " " + event.isDeferred);
        }

        @Implementation
        protected static void destroy(long nativeData) {
            calls.add(nativeData + " destroyed");
        }
    }

    @Test
    public void theEngineHearsTheLinkUntilItsListenerIsDestroyed() {
        IGluAppTracking tracking = host.create(TrackingHost.config(""), Map.of("userIdentifier", "player-1"));
        // Replaces the "player-1" given at creation; the check at the end reads the id that
        // follows the last init line.
        host.command("setUserID", Map.of("id", "player-9"));
        TrackingHost.await(() -> TrackingHost.singular().contains("custom user id player-9"));
        NativeAppTrackingListener listener = new NativeAppTrackingListener(7);
        tracking.setAppTrackingListener(listener);
        tracking.logEvent("ready");
        TrackingHost.await(() -> TrackingHost.singular().contains("event ready"));

        host.openDeepLink(LINK);
        TrackingHost.await(() -> !Engine.calls.isEmpty());
        // Destroyed twice, yet only one "destroyed" entry is expected. The link opened afterwards
        // must not reach the engine either.
        listener.destroy();
        listener.destroy();
        host.openDeepLink(LINK + "2");
        // Runs any main-looper work the second link posted, so a late delivery would show up in
        // the list.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("7 " + LINK + " promo false", "7 destroyed"), Engine.calls);
        List<String> singular = TrackingHost.singular();
        assertEquals("custom user id player-9", singular.get(singular.lastIndexOf("init app-key for com.ea.gp.easportsufc2") + 1));
        tracking.destroy();
    }

    @Test
    public void aUnityGameObjectGetsTheLinkAsJson() {
        UnityPlayer.currentActivity = host.game.get();
        // Game object "Tracker" with an empty options string.
        IGluAppTracking tracking = new UnityGluAppTrackingFactory().createAppTracking("Tracker", TrackingHost.config(""), "");
        tracking.logEvent("ready");
        TrackingHost.await(() -> TrackingHost.singular().contains("event ready"));

        host.openDeepLink("easportsufc2://store");
        TrackingHost.await(() -> !ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        // The message is the game object, the method name and a JSON body. The link's slashes
        // arrive escaped, and isDeferred is false.
        assertEquals("Tracker.AndroidAppTrackingOnDeepLinkEvent {\"deepLink\":\"easportsufc2:\\/\\/store\",\"isDeferred\":false}",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        tracking.destroy();
    }
}
