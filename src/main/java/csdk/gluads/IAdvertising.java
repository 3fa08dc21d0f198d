/*
 * Declares the ad operations: check, load and show by ad type and placement; impression and click
 * reports; lifecycle; user and property settings; reward lookup; and internal_ updates for
 * privacy, rewards, frequency, cross-promotion and new sessions. Results reach the listener given
 * to setAdvertisingListener as placement events, rewards and custom actions.
 */
package csdk.gluads;

import java.util.Map;

/**
 * The ads facade the engine drives: every handler, proxy and queue in the chain implements it.
 */
public interface IAdvertising {
    boolean isLoaded(String advertisementType, String placement, Map<String, Object> extra);

    void load(String advertisementType, String placement, Map<String, Object> extra);

    void show(String advertisementType, String placement, Map<String, Object> extra);

    void setAdvertisingListener(IAdvertisingListener listener);

    void onAdvertisementImpression(String advertisementType, String identifier, Map<String, Object> extra);

    void onAdvertisementClick(String advertisementType, String identifier, Map<String, Object> extra);

    void destroy();

    void onPause();

    void onResume();

    void setUserIdentifier(String userIdentifier, Map<String, Object> extra);

    void discard(String advertisementType, String identifier, Map<String, Object> extra);

    void setCustomProperties(Map<String, Object> properties);

    Reward getReward(String advertisementType, String placement);

    void internal_setGemsData(String gemsData, Map<String, Object> extra);

    void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

    void internal_updateRewardList(Map<String, Object> placementToRewardMapping);

    void internal_updateAdsFrequency(Map<String, Object> placementToAdsFrequencyMap);

    /**
     * Both maps are typed Map<String, Object>, so their values arrive unchecked and each
     * implementation must cast them.
     */
    void internal_updateCrossPromotion(String adType,
                                       Map<String, Object> normalizedRewardedVideoPlacementToInterstitialPlacementMap,
                                       Map<String, Object> normalizedPlacementToImpressionCountMap);

    void internal_onNewSession();
}
