/*
 * Checks AppLovin MAX interstitial and rewarded ads created through the engine bridge. startMax
 * maps every placement to one ad unit per type. It confirms that a load made before the privacy
 * flags is answered with the initializing message. After the flags, loads end in no fill, and
 * shows find nothing ready. The second test acts as central services on the shared bus: it answers
 * the cross-promo target-app check with "blocked" and records what the plug-in asked.
 */
package csdk.gluads.max;

import static org.junit.Assert.*;

import csdk.gluads.EngineAds;
import csdk.gluads.IAdvertising;
import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AppLovin MAX interstitial and rewarded ads, from the factory, before and after the privacy flags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class MaxTest {
    /**
     * CCPA applies with opt-out, while GDPR and the under-age rule do not. Both tests set these
     * flags right after startMax.
     */
    private static final Map<String, Object> PRIVACY =
            Map.of("gdprApplies", false, "ccpaApplies", true, "ccpaOptOut", true, "underAgeUser", false);

    /**
     * The same shared bus the plug-in publishes on, so the subscriber here receives its requests.
     */
    private final IServerEventBus bus = ServerEventBus.getShared();

    private IAdvertising startMax() throws InterruptedException {
        // The "*" key in each placement mapping sends every placement of that type to one ad unit.
        IAdvertising ads = EngineAds.start("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":{\"interstitial\":\"max\",\"rewardedInterstitial\":\"max\"},"
                + "\"appLovin\":{\"sdkKey\":\"sdk-key\"},\"max\":{\"interstitialPlacementMapping\":{\"*\":\"int-unit\"},"
                + "\"rewardedInterstitialPlacementMapping\":{\"*\":\"rv-unit\"}}}}}");
        ads.load("interstitial", "level_end", null);
        // No privacy flags have been set yet, so the load is answered while the SDK is still
        // initializing.
        EngineAds.assertCalled("level_end", "interstitial level_end loadFinished SDK is initializing.");
        return ads;
    }

    @Test
    public void theSdkStartsWithThePrivacyFlagsAndNoAdEverFills() throws Exception {
        IAdvertising ads = startMax();

        ads.setCustomProperties(PRIVACY);
        ads.load("interstitial", "level_end", null);
        // The earlier initializing line for level_end is still in the list, because calls was not
        // cleared. Awaiting "MaxError" waits for the new result instead.
        EngineAds.assertCalled("MaxError", "interstitial level_end loadFinished Failed to load ad: MaxError{code=204, message=No fill}");
        ads.show("interstitial", "level_end", null);
        EngineAds.assertCalled("showStarted", "interstitial level_end showStarted Not ready");

        // Rewarded ads need the player's id first.
        ads.load("rewardedInterstitial", "daily", null);
        // Without a user id, the rewarded load fails already at loadStarted.
        EngineAds.assertCalled("daily", "rewardedInterstitial daily loadStarted UserId is empty.");
        ads.setUserIdentifier("player-1", null);
        ads.load("rewardedInterstitial", "daily", null);
        // The test awaits "daily loadFinished" so that the earlier "daily loadStarted" line does
        // not end the wait.
        EngineAds.assertCalled("daily loadFinished",
                "rewardedInterstitial daily loadFinished Failed to show ad: {code:204, msg:No fill, waterfall:null}");
        ads.show("rewardedInterstitial", "daily", null);
        EngineAds.assertCalled("daily showStarted", "rewardedInterstitial daily showStarted Not ready");
    }

    @Test
    public void aCrossPromoLoadAsksCentralServicesAboutItsTargetApp() throws Exception {
        IAdvertising ads = startMax();
        ads.setCustomProperties(PRIVACY);
        List<Map<String, Object>> checks = new ArrayList<>();
        // The handler keeps each request's data. It replies on the sender's channel with the same
        // placement name and status "blocked". The returned token is used below to publish as
        // central services.
        Object centralServices = bus.subscribe(bus.globalToken(), "@centralServices", List.of("#csdk.gluCentralServices"),
                (eventBus, token, id, event) -> {
                    Map<String, Object> data = (Map<String, Object>) event.get("data");
                    checks.add(data);
                    eventBus.publish(token, Map.of("channel", event.get("sender"), "action", "responseCrossPromoTargetAppCheck",
                            "data", Map.of("placementName", data.get("placementName"), "status", "blocked")));
                });

        // This update turns cross-promo on and maps the level_end interstitial to its own unit. It
        // ties that unit to a campaign name, which the target-app check must carry.
        bus.publish(centralServices, Map.of("channel", "#csdk.gluAds", "action", "updateCrossPromo", "data", Map.of(
                "crossPromo", true,
                "crossPromoPlacementMapping", Map.of("interstitial", Map.of("level_end", "xp-unit")),
                "impressionMapping", Map.of("xp-unit", Map.of("campaign_name", "com.other.game")))));
        // Clears the level_end lines from startMax and the earlier load, so the await below
        // matches only this load.
        EngineAds.calls.clear();
        ads.load("interstitial", "level_end", null);

        // The target app is installed (blocked): the placement's own ad unit is loaded instead.
        EngineAds.assertCalled("level_end", "interstitial level_end loadFinished Failed to load ad: MaxError{code=204, message=No fill}");
        // The request's campaignName comes from the impressionMapping of the unit mapped to
        // level_end.
        assertEquals("com.other.game", checks.get(0).get("campaignName"));
        assertEquals("level_end", checks.get(0).get("placementName"));
    }
}
