/*
 * Other plug-ins command the ads facade over the shared bus, and this test listens on the facade's
 * event channel. Before each test it counts one level_end show under a cap of 1, as an earlier run
 * of the game would have. It then creates the facade and waits for rewardConfigRequested, since
 * commands are only answered after that. Each test then sends a bus command and checks the event
 * or engine call that follows.
 */
package csdk.gluads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Other plug-ins command ads over the bus; frequency caps are kept in preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class BusCommandsTest {
    /**
     * A cap of one interstitial at level_end.
     */
    private static final Map<String, Object> LEVEL_END_CAP =
            Map.of("interstitial", Map.of("level_end", Map.of("cap", 1)));
    private final IServerEventBus bus = ServerEventBus.getShared();
    /**
     * Bus callbacks add to this list, so reads lock it.
     */
    private final List<Map<String, Object>> adEvents = Collections.synchronizedList(new ArrayList<>());
    private Object token;
    private IAdvertising ads;

    @Before
    public void createAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineAds.activity = activity;
        EngineAds.calls.clear();
        // The returned token is the one the test publishes its commands with.
        token = bus.subscribe(bus.globalToken(), "@test", List.of("#csdk.gluAds.evt"),
                (eventBus, t, id, event) -> adEvents.add(event));
        // A show counted, under a cap, in an earlier run of the game.
        new FrequencyController("interstitial", activity, LEVEL_END_CAP).increaseCount(false, "level_end");

        // A bridge id that no other test in this class uses.
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(11, "7.3.0-37391b5");
        ads = bridge.createGluAds("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":{\"interstitial\":\"ironSource\",\"rewardedInterstitial\":\"ironSource\"},"
                + "\"ironSource\":{\"appKey\":\"app-key\"}}}}", Collections.emptyMap());
        bridge.setAdvertisingListener();
        // Ads answer commands once they are created and every network reported its privacy stage.
        awaitAdEvent("rewardConfigRequested");
    }

    private void command(String action, Map<String, Object> data) {
        // Every command goes to the facade's #csdk.gluAds channel.
        bus.publish(token, Map.of("channel", "#csdk.gluAds", "action", action, "data", data));
    }

    /**
     * Finds the first event with the action, idling the main looper between up to 1000 tries. With
     * 10 ms sleeps that is at least ten seconds before the test fails with the events seen so far.
     */
    private Map<String, Object> awaitAdEvent(String action) {
        for (int i = 0; i < 1000; i++) {
            synchronized (adEvents) {
                for (Map<String, Object> event : adEvents) {
                    if (action.equals(event.get("action"))) {
                        return event;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + action + " in " + adEvents);
    }

    @Test
    public void aCapSentOverTheBusStopsTheNextLoad() throws Exception {
        // The count saved before the facade was created already reaches this cap of one.
        command("updateFrequency", Map.of("frequency", LEVEL_END_CAP));
        ads.load("interstitial", "level_end", null);

        // The capped load reaches the engine as a load failure.
        EngineAds.assertCalled("level_end", "interstitial level_end loadFinished FrequencyCap limit.");
        Map<String, Object> failed = awaitAdEvent("advertisementFailedToLoad");
        // The failure event on the bus names the network that was capped.
        assertEquals("ironSource", ((Map<?, ?>) failed.get("data")).get("network"));
    }

    @Test
    public void aNewSessionFetchesTheRulesAgain() {
        // Clearing the list drops events from start-up, so an earlier rulesConfigRequested can't
        // satisfy the wait.
        adEvents.clear();
        command("sessionID", Map.of("id", "session-2"));

        Map<String, Object> request = awaitAdEvent("rulesConfigRequested");
        // The new rules request carries the session id from the command.
        assertEquals("session-2", ((Map<?, ?>) request.get("data")).get("sessionID"));
    }
}
