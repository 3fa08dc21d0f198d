/*
 * Builds an ads facade through the engine bridge, with ironSource and a suppression rule, and
 * drives the engine's load, show, reward and destroy calls. EngineAds collects what the facade
 * reports back to the engine, and each check looks there. The emulated clock is moved on so that
 * the rule lets a load through.
 */
package csdk.gluads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's ad operations on the facade, through the suppression rules (js asset) to ironSource. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class AdOperationsTest {
    /**
     * The facade created fresh for each test.
     */
    private IAdvertising ads;

    @Before
    public void createAds() {
        // EngineAds.activity and calls are static, so each test sets the activity and clears the
        // calls first.
        EngineAds.activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineAds.calls.clear();
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(7, "7.3.0-37391b5");
        // minSecondsSinceLaunch 600 means no interstitial may load in the first ten minutes.
        ads = bridge.createGluAds("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":{\"interstitial\":\"ironSource\",\"rewardedInterstitial\":\"ironSource\"},"
                + "\"ironSource\":{\"appKey\":\"app-key\",\"rewards\":{\"daily\":{\"reward\":\"gems\",\"amount\":5}}},"
                + "\"suppressionRules\":{\"interstitial\":{\"minSecondsSinceLaunch\":600}}}}}",
                Collections.emptyMap());
        // The listener is set after createGluAds, as the engine does.
        bridge.setAdvertisingListener();
    }

    @Test
    public void loadAndShowGoThroughTheRulesToTheNetwork() throws Exception {
        // Ten minutes after launch are required: the load is suppressed.
        ads.load("interstitial", "level_end", null);
        // A suppressed load is reported as loadStarted, with the reason attached.
        EngineAds.assertCalled("level_end", "interstitial level_end loadStarted Load suppressed");

        // Ten minutes later the load reaches ironSource, which is not started before the privacy flags come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // 600 seconds have now passed on the emulated clock, so this load passes the rule.
        ads.load("interstitial", "level_end", null);
        EngineAds.assertCalled("loadFinished",
                "interstitial level_end loadFinished Failed to load ad: 509 : Not initialized");
        // ironSource was never started, so nothing is loaded and the show is refused as not ready.
        assertFalse(ads.isLoaded("interstitial", "level_end", null));
        ads.show("interstitial", "level_end", null);
        EngineAds.assertCalled("showStarted", "interstitial level_end showStarted Not ready");

        // The reward comes from ironSource.rewards.daily in the config.
        Reward reward = ads.getReward("rewardedInterstitial", "daily");
        assertEquals("gems", reward.item);
        assertEquals(5, reward.amount);
        // Once destroyed, the facade tells the engine nothing more.
        ads.destroy();
        EngineAds.calls.clear();
        ads.load("interstitial", "level_end", null);
        // The main looper is idled twice so that work posted after the load would also run before
        // the empty check.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), EngineAds.calls);
    }
}
