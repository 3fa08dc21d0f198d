/*
 * Creates ads through GluAdsNativeBridge and checks where the config comes from. It may come from
 * a subscriber on the bus answering configRequested, or from the app's own config once the wait
 * runs out. Bad engine versions, broken JSON and a disabled SDK are checked too. The bus is shared
 * by all tests in the run, so a subscriber added by one test has to be removed when that test is
 * done.
 */
package csdk.gluads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine creates ads through the bridge; the config comes from the bus or from the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class CreateAdsTest {
    /**
     * The app config chooses ironSource for interstitials only, so rewarded loads under it have no
     * network.
     */
    static final String IRONSOURCE_CONFIG = "{\"csdk\":{\"gluAds\":{\"components\":{\"interstitial\":\"ironSource\"},"
            + "\"ironSource\":{\"appKey\":\"app-key\"}}}}";

    private final IServerEventBus bus = ServerEventBus.getShared();
    /**
     * Every event seen on the ads and SDK channels, for hasBusAction.
     */
    private final List<Map<String, Object>> busEvents = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startEngine() {
        EngineAds.activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineAds.calls.clear();
        bus.subscribe(bus.globalToken(), "@test", List.of("#csdk.gluAds.evt", "#sdk.evt"),
                (eventBus, token, id, event) -> busEvents.add(event));
    }

    @Test
    public void theBusAnswersTheConfigRequestAndTheFacadeServesAds() throws Exception {
        Object configServer = bus.subscribe(bus.globalToken(), "@configServer", List.of("#csdk.gluAds.evt"),
                (eventBus, token, id, event) -> {
                    if ("configRequested".equals(event.get("action"))) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("jsonConfig", IRONSOURCE_CONFIG);
                        data.put("source", "server");
                        eventBus.publish(token, Map.of("channel", "#csdk.gluAds", "action", "reconfigure", "data", data));
                    }
                });

        GluAdsNativeBridge bridge = new GluAdsNativeBridge(42, "7.3.0-37391b5");
        // The app's own config is empty, so the ironSource that answers below can only come from
        // the bus's reconfigure.
        IAdvertising ads = bridge.createGluAds("{}", Collections.emptyMap());
        bridge.setAdvertisingListener();
        ads.load("interstitial", "level_end", null);

        // The bus's config chose ironSource, which answers the load: no fill.
        EngineAds.assertCalled("interstitial level_end loadFinished",
                "interstitial level_end loadFinished Failed to load ad: 509 : Not initialized");
        // The SDK announces initialized once it has been configured.
        assertTrue(hasBusAction("initialized"));
        // Without this, the subscriber would still answer config requests in later tests on the
        // shared bus.
        bus.unsubscribe(configServer);
    }

    @Test
    public void withoutAnAnswerTheAppsConfigIsUsedAfterTheTimeout() throws Exception {
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(43, "7.3.0-37391b5");
        // Here nothing answers configRequested, so the facade waits.
        IAdvertising ads = bridge.createGluAds(IRONSOURCE_CONFIG, Collections.emptyMap());
        bridge.setAdvertisingListener();
        ads.load("rewardedInterstitial", "daily", null);
        assertTrue(hasBusAction("configRequested"));

        // After five seconds on the emulated clock, the wait has ended and the app's config is in
        // use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // rewardedInterstitial has no component in the app's config, so the load fails with an
        // unknown type.
        EngineAds.assertCalled("daily",
                "rewardedInterstitial daily loadFinished Unknown advertisementType: rewardedInterstitial.");
    }

    @Test
    public void aMismatchedEngineOrABadConfigIsRefused() {
        // An engine version of 7.2.0 is refused when the bridge is built, before any config is
        // read.
        assertThrows(RuntimeException.class, () -> new GluAdsNativeBridge(44, "7.2.0"));
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(44, "7.3.0-37391b5");
        // A truncated config is refused by createGluAds.
        assertThrows(RuntimeException.class, () -> bridge.createGluAds("{\"csdk\":", Collections.emptyMap()));
    }

    @Test
    public void aDisabledSdkAnswersEveryLoadWithAFailure() throws Exception {
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(45, "7.3.0-37391b5");
        // csdk.disabled.gluAds turns the SDK off, and configUpdate off keeps it from waiting on
        // the bus.
        IAdvertising ads = bridge.createGluAds("{\"csdk\":{\"disabled\":{\"gluAds\":true},"
                + "\"gluAds\":{\"disabled\":{\"configUpdate\":true}}}}", Collections.emptyMap());
        bridge.setAdvertisingListener();
        ads.load("interstitial", "level_end", null);

        // The disabled SDK fails every load with the reason Dummy.
        EngineAds.assertCalled("level_end", "interstitial level_end loadFinished Dummy.");
        assertFalse(ads.isLoaded("interstitial", "level_end", null));
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between tries. It returns
     * false instead of failing, so the caller's assertion reports the miss.
     */
    private boolean hasBusAction(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            synchronized (busEvents) {
                for (Map<String, Object> event : busEvents) {
                    if (action.equals(event.get("action"))) {
                        return true;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return false;
    }
}
