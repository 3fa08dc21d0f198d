/*
 * IAdvertising that accepts every call and ignores it: isLoaded reports false and getReward
 * reports null. Unlike DummyAdvertising, load and show raise no placement event, and the listener
 * passed in is not kept, so no callback ever reaches a caller.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;

class DestroyedAdvertising implements IAdvertising {

    @Override
    public boolean isLoaded(final String advertisementType, final String placement, final Map<String, Object> extra) {
        // Always false; nothing can become loaded here.
        return false;
    }

    @Override
    public void load(final String advertisementType, final String placement, final Map<String, Object> extra) {
    }

    /**
     * No "showFinished" event is raised, so a caller waiting for one never receives it.
     */
    @Override
    public void show(final String advertisementType, final String placement, final Map<String, Object> extra) {
    }

    /**
     * The listener is discarded, which is why no event can ever be delivered.
     */
    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
    }

    @Override
    public void onAdvertisementImpression(final String advertisementType, final String identifier, final Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(final String advertisementType, final String identifier,final Map<String, Object> extra) {
    }

    /**
     * A no-op, so repeated destroy calls are harmless and the object behaves the same afterwards.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setUserIdentifier(final String userIdentifier, final Map<String, Object> extra) {
    }

    @Override
    public void discard(final String advertisementType, final String identifier, final Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(final String advertisementType, final String placement) {
        // No reward exists for any type or placement.
        return null;
    }

    @Override
    public void internal_setGemsData(final String gemsData, final Map<String, Object> extra) {

    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> placementToRewardMapping) {

    }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> placementToAdsFrequencyMap) {

    }

    @Override
    public void internal_updateCrossPromotion(final String adType ,
                                              final Map<String, Object> normalizedRewardedVideoPlacementToInterstitialPlacementMap,
                                              final Map<String,Object> normalizedPlacementToImpressionCountMap)
    {

    }

    @Override
    public void internal_onNewSession() {

    }

}
