/*
 * Base for one link in a chain of IAdvertising objects. Requests pass down unchanged to the next
 * link, and events that link reports come back up through this object's listener methods to
 * whatever listener sits above. init must be called before any request, because it stores the next
 * link and registers this object as that link's listener. Subclasses override single methods to
 * alter requests or events as they pass through.
 */
package csdk.gluads.impl;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdvertisingProxy implements IAdvertising, IAdvertisingListener {
    /**
     * Starts as NullAdvertisingListener. setAdvertisingListener stores its argument as given, so
     * unlike AdvertisingImpl, a null listener is kept as null.
     */
    private final AtomicReference<IAdvertisingListener> mListener;
    private IAdvertising mNext;

    public AdvertisingProxy() {
        this.mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    }

    /**
     * Registering itself on the next link is what routes that link's events through this object;
     * mNext stays null until this call.
     */
    public void init(final IAdvertising next) {
        this.mNext = next;
        next.setAdvertisingListener(this);
    }

    public IAdvertising next() {
        return mNext;
    }

    /**
     * Subclasses can call this to send their own events upward through the same listener.
     */
    public IAdvertisingListener listener() {
        return mListener.get();
    }

    @Override
    public boolean isLoaded(final String advertisementType,
                            final String placement,
                            final Map<String, Object> extra) {
        // Each request method forwards its arguments unchanged, so a subclass changes behaviour
        // only where it overrides.
        return mNext.isLoaded(advertisementType, placement, extra);
    }

    @Override
    public void load(final String advertisementType,
                     final String placement,
                     final Map<String, Object> extra) {
        mNext.load(advertisementType, placement, extra);
    }

    @Override
    public void show(final String advertisementType,
                     final String placement,
                     final Map<String, Object> extra) {
        mNext.show(advertisementType, placement, extra);
    }

    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
        mListener.set(listener);
    }

    @Override
    public void onAdvertisementImpression(final String advertisementType,
                                          final String identifier,
                                          final Map<String, Object> extra) {
        mNext.onAdvertisementImpression(advertisementType, identifier, extra);
    }

    @Override
    public void onAdvertisementClick(final String advertisementType,
                                     final String identifier,
                                     final Map<String, Object> extra) {
        mNext.onAdvertisementClick(advertisementType, identifier,  extra);
    }

    @Override
    public void destroy() {
        // Only the next link is destroyed; the listener reference held here is kept.
        mNext.destroy();
    }

    @Override
    public void onPause() {
        mNext.onPause();
    }

    @Override
    public void onResume() {
        mNext.onResume();
    }

    @Override
    public void setUserIdentifier(final String userIdentifier, final Map<String, Object> extra) {
        mNext.setUserIdentifier(userIdentifier, extra);
    }

    @Override
    public void discard(final String advertisementType,
                        final String identifier,
                        final Map<String, Object> extra){
        mNext.discard(advertisementType, identifier, extra);
    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {
        mNext.setCustomProperties(properties);
    }

    @Override
    public Reward getReward(final String advertisementType, final String placement) {
        return mNext.getReward(advertisementType, placement);
    }

    @Override
    public void onCustomActionReceived(final CustomAction action) {
        // The reference is read on each event, so a listener set later takes effect for the very
        // next event.
        listener().onCustomActionReceived(action);
    }

    @Override
    public void onPlacementEvent(final PlacementEvent event) {
        listener().onPlacementEvent(event);
    }

    @Override
    public void onRewardReceived(final Reward reward) {
        listener().onRewardReceived(reward);
    }

    @Override
    public void internal_setGemsData(final String gemsData, final Map<String, Object> extra) {
        mNext.internal_setGemsData(gemsData, extra);
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        // Privacy updates go down the chain like any other request, to the end link that holds the
        // stage bookkeeping.
        mNext.internal_updatePrivacyStatus(privacyStatus);
    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> placementToRewardMapping) {
        mNext.internal_updateRewardList(placementToRewardMapping);
    }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> adsFrequency) {
        mNext.internal_updateAdsFrequency(adsFrequency);
    }

    @Override
    public void internal_updateCrossPromotion(final String adType ,
                                              final Map<String, Object> normalizedRewardedVideoPlacementToInterstitialPlacementMap,
                                              final Map<String,Object> normalizedPlacementToImpressionCountMap) {
        mNext.internal_updateCrossPromotion(adType, normalizedRewardedVideoPlacementToInterstitialPlacementMap, normalizedPlacementToImpressionCountMap);
    }

    @Override
    public void internal_onNewSession() {
        mNext.internal_onNewSession();
    }
}
