/*
 * Checks ironSource interstitial and rewarded ads under the config's frequency caps. Before the
 * engine starts, a FrequencyController on the same application context counts one level_end show.
 * So when the config's cap of 1 is loaded, it is already reached, and the interstitial load ends
 * with the cap message. The rewarded load and show fail before any ad is ready.
 */
package csdk.gluads.ironsource;

import csdk.gluads.EngineAds;
import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The ironSource interstitial and rewarded ads, with the config's frequency caps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class IronSourceTest {
    /**
     * The cap appears here as JSON and below as nested maps for the controller. Both must name the
     * same type, placement and cap, or the earlier count would not stop the load.
     */
    private static final String CAPS = "{\"interstitial\":{\"level_end\":{\"cap\":1}}}";

    @Test
    public void theConfigsCapStopsAnInterstitialAndRewardedAdsNeedThePlayer() throws Exception {
        // One show of level_end counted in an earlier run, under the same cap.
        new FrequencyController("interstitial", RuntimeEnvironment.getApplication(),
                Map.of("interstitial", Map.of("level_end", Map.of("cap", 1)))).increaseCount(false, "level_end");
        IAdvertising ads = EngineAds.start("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":{\"interstitial\":\"ironSource\",\"rewardedInterstitial\":\"ironSource\"},"
                + "\"ironSource\":{\"appKey\":\"app-key\"},\"frequency\":" + CAPS + "}}}");

        ads.load("interstitial", "level_end", null);
        EngineAds.assertCalled("level_end", "interstitial level_end loadFinished FrequencyCap limit.");
        ads.load("rewardedInterstitial", "daily", null);
        EngineAds.assertCalled("daily", "rewardedInterstitial daily loadFinished GemsData is empty.");
        ads.show("rewardedInterstitial", "daily", null);
        // The test awaits "daily showStarted" rather than "daily", because the earlier daily load
        // callback is still in the list and would end the wait at once.
        EngineAds.assertCalled("daily showStarted", "rewardedInterstitial daily showStarted Not ready");
    }
}
