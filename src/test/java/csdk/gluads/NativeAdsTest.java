/*
 * Checks that native ads set to BidStack are started by the game's privacy flags, and that their
 * events reach the game's callbacks. An interstitial load runs first so that ad setup has
 * finished. The privacy properties must then produce the BidStack init callback with the
 * configured API key. Last, an event is sent through the listener that the native-ad managers
 * handed to the engine shadow.
 */
package csdk.gluads;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** BidStack native ads, which the engine renders: started with the privacy flags, its events reach the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class NativeAdsTest {
    @Test
    public void bidStackStartsWithThePrivacyFlagsAndTheEnginesEventsComeBackAsNativeAds() throws Exception {
        IAdvertising ads = EngineAds.start("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":{\"interstitial\":\"ironSource\",\"nativeAd\":\"bidStack\"},"
                + "\"ironSource\":{\"appKey\":\"app-key\"},\"bidStack\":{\"apiKey\":\"bs-key\"}}}}");
        // The awaited level_end callback shows the bridge has processed the config before the
        // privacy flags arrive.
        ads.load("interstitial", "level_end", null);
        EngineAds.awaitCall("level_end");

        ads.setCustomProperties(Map.of("gdprApplies", false, "ccpaApplies", false, "underAgeUser", true));
        EngineAds.assertCalled("initBidStackSDK", "initBidStackSDK bs-key");

        // The event names the "billboard" type, yet the expected callback line starts with
        // "nativeAd", the type the native-ad manager reports.
        EngineAds.nativeAdListener.onPlacementEvent(new PlacementEvent("billboard", "arena", "loadFinished", null, null));
        EngineAds.assertCalled("arena", "nativeAd arena loadFinished null");
    }
}
