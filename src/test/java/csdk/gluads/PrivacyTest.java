/*
 * Checks how the game's privacy flags depend on each network having reported its privacy stage.
 * Each test subscribes to "#sdk.evt" on the shared server event bus and records the action names.
 * It then builds a bridge with its own components map. One test waits for "initialized" before
 * setting the flags and expects loads to reach ironSource. The other sets the flags early and
 * expects a refusal.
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

/** The networks report their privacy stages by local broadcast; the game's privacy flags reach each network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class PrivacyTest {
    /**
     * Flags given as custom properties. GDPR applies with consent, and neither CCPA nor the
     * under-age rule applies.
     */
    private static final Map<String, Object> PRIVACY =
            Map.of("gdprApplies", true, "hasConsent", true, "ccpaApplies", false, "underAgeUser", false);

    /**
     * Actions may be published from another thread, so the list is synchronized.
     */
    private final List<String> sdkEvents = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startEngine() {
        // The shadowed getCurrentActivity returns this field, so it must be set before any bridge
        // is created. The static calls list still holds callbacks from earlier tests until it is
        // cleared.
        EngineAds.activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineAds.calls.clear();
        IServerEventBus bus = ServerEventBus.getShared();
        // Only the action name of each "#sdk.evt" event is kept, which is enough for the
        // "initialized" checks.
        bus.subscribe(bus.globalToken(), "@test", List.of("#sdk.evt"),
                (eventBus, token, id, event) -> sdkEvents.add((String) event.get("action")));
    }

    private IAdvertising createAds(String components) {
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(9, "7.3.0-37391b5");
        // The components JSON is spliced in unquoted, so callers pass an object literal. "{}"
        // configures no ad type, but the ironSource app key is always present.
        IAdvertising ads = bridge.createGluAds("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":" + components + ",\"ironSource\":{\"appKey\":\"app-key\"}}}}", Collections.emptyMap());
        bridge.setAdvertisingListener();
        return ads;
    }

    @Test
    public void onceEveryNetworkReportedThePrivacyFlagsStartIronSource() throws Exception {
        IAdvertising ads = createAds("{\"interstitial\":\"ironSource\"}");
        // Polls for up to 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so
        // that posted work can run.
        for (int i = 0; i < 1000 && !sdkEvents.contains("initialized"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Without this check, the flags below could be set before the networks report, and they
        // would be refused as in the other test.
        assertTrue(sdkEvents.contains("initialized"));

        ads.setCustomProperties(PRIVACY);
        ads.load("interstitial", "level_end", null);
        // ironSource was initialised by its privacy updater: the load now reaches its networks.
        EngineAds.assertCalled("loadFinished",
                "interstitial level_end loadFinished Failed to load ad: 509 : No fill");
    }

    @Test
    public void privacyBeforeTheNetworksReportedIsRefused() throws Exception {
        // An empty components map still answers the load with a level_end callback, but no network
        // reports "initialized".
        IAdvertising ads = createAds("{}");
        ads.load("interstitial", "level_end", null);
        EngineAds.awaitCall("level_end");

        UnsupportedOperationException refused =
                assertThrows(UnsupportedOperationException.class, () -> ads.setCustomProperties(PRIVACY));
        // The message is also passed as the assertion message, so a failure shows what was
        // actually thrown.
        assertTrue(refused.getMessage(), refused.getMessage().contains("ironSource uninitialzed"));
        assertFalse(sdkEvents.contains("initialized"));
    }
}
