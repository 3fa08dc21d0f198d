/*
 * Routes each ad request to a handler chosen by advertisement type, and passes the handlers'
 * events to a GluAdsEventHandler before filtering them for one outward listener.
 * setComponentHandlers must run before initialize. initialize makes this object each handler's
 * listener, runs onInit once privacy data is ready, and registers activity callbacks that carry
 * pause and resume to every handler. Per-network privacy stages gate internal_updatePrivacyStatus.
 * Its first success runs the one-shot init handlers, and every success runs the update handlers.
 * destroy tears everything down in a fixed order.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.GluActivityLifecycleCallbacks;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {
    /**
     * Never null: a null argument is replaced by NullAdvertisingListener, so every call site
     * invokes it without checking.
     */
    private final AtomicReference<IAdvertisingListener> listener;
    /**
     * Keyed by advertisement type; typed calls use the entry for their type and broadcast calls
     * iterate every value. It stays null until setComponentHandlers, so every method that touches
     * it needs that call first.
     */
    private Map<String, IAdvertising> handlers;
    /**
     * Network name to stage string. The stages that internal_updatePrivacyStatus scores are
     * "uninitialzed", "started", "added", "disabled" and "unsupported".
     */
    private final Map<String, String> mPrivacyStages;
    /**
     * The first successful internal_updatePrivacyStatus sets this to null, so the handlers stored
     * here run at most once.
     */
    private Map<String, IAction1<PrivacyStatus>> mInitHandlers; // can't be final as we clear the data ones its collected
    /**
     * Keyed by network, so registering again for the same network replaces the earlier handler;
     * these run on every successful privacy update.
     */
    private final Map<String, IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    private final IBroadcastManger mBroadcastManager;
    private Runnable mOnInit;
    private Runnable mOnDestroy;
    private GluAdsEventHandler mEventHandler;
    private AdsSubscriber mSubscriber;
    private Integer userAge;
    private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;
    /**
     * Makes mOnInit run once per initialize/destroy cycle, whether initialize or handleOnInit
     * triggers it; destroy resets it.
     */
    private boolean hasInitRun;

    private Context mContext;

    public AdvertisingImpl(final IBroadcastManger broadcastManger, final Context context) {
        this.mContext = context;
        this.listener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
        this.mInitHandlers =  Collections.synchronizedMap(Common.createMap());
        this.mPrivacyStatusUpdateHandlers = Collections.synchronizedMap(Common.createMap());
        this.mPrivacyStages =  Collections.synchronizedMap(Common.<String, String>createMap());
        // Every known network starts as "uninitialzed", so internal_updatePrivacyStatus throws
        // until each one reports a usable stage.
        for(int i = 0;i < Consts.SDK_ARRAY_AD_NETWORKS.length;i++){
            mPrivacyStages.put(Consts.SDK_ARRAY_AD_NETWORKS[i], "uninitialzed");
        }

        this.mBroadcastManager = broadcastManger;
        // The subscriber is given the number of tracked networks; its isPrivacyReady answer
        // decides whether initialize can run onInit immediately.
        mSubscriber = AdsSubscriber.subscribe(broadcastManger, this, mPrivacyStages.size());
        hasInitRun = false;
    }

    public void initialize(final Runnable onInit,
                           final Runnable onDestroy,
                           final GluAdsEventHandler eh) {

        mOnDestroy = onDestroy;
        mEventHandler = eh;
        // From here on, handler events arrive at this object's onPlacementEvent and
        // onRewardReceived, which filter them before the outward listener sees them.
        for(IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }

        mOnInit = onInit;
        // If privacy is not ready yet, onInit is deferred until handleOnInit is called.
        if (mSubscriber != null && mSubscriber.isPrivacyReady() && !hasInitRun) {
            mOnInit.run();
            hasInitRun = true;
        }

        // The callbacks object is kept so destroy can release it; destroy therefore needs
        // initialize to have run first.
        mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String event, Activity activity) {
                if ("onApplicationResumed".equals(event)) {
                    AdvertisingImpl.this.onResume();
                } else if ("onApplicationPaused".equals(event)) {
                    AdvertisingImpl.this.onPause();
                }
            }
        });
    }

    /**
     * Does nothing before initialize has stored the callback, and nothing after onInit has already
     * run in this cycle.
     */
    public void handleOnInit() {
        if(mOnInit != null) {
            if (!hasInitRun) {
                mOnInit.run();
                hasInitRun = true;
            }
        }
    }

    public void setComponentHandlers(final Map<String, IAdvertising> handlers) {
        Common.require(handlers != null,
                "handlers can't be null.");

        // Stored by reference: destroy clears this same map object, so the caller's map is emptied
        // as well.
        this.handlers = handlers;
    }

    public Map<String, IAdvertising> getComponentHandlers() {
       return this.handlers;
    }

    public void  updatePrivacyStage(final String network, final String stage) {
        mPrivacyStages.put(network, stage);
    }

    /**
     * Unlike updatePrivacyStage, this also registers a handler that receives every later
     * successful privacy update for the network.
     */
    public void setAdvertisingPrivacyStage(final String adNetwork,
                                           final String stage,
                                           final IAction1<PrivacyStatus> handler) {
        mPrivacyStatusUpdateHandlers.put(adNetwork, handler);
        mPrivacyStages.put(adNetwork, stage);
    }

    /**
     * Handlers registered here run only on the first internal_updatePrivacyStatus call that finds
     * every counted network at "added".
     */
    public void setInitHandler(final String adNetwork,
                                           final IAction1<PrivacyStatus> handler) {
        mInitHandlers.put(adNetwork, handler);
    }

    /**
     * Read on each load and show; a null or negative age adds no age keyword.
     */
    public void updateUserAge(final Integer age) {
        this.userAge = age;
    }

    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
        this.listener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
    }

    @Override
    public boolean isLoaded(final String advertisementType,
                            final String placement,
                            final Map<String, Object> extra) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");

        // An unknown type counts as not loaded rather than as an error.
        final IAdvertising handler = handlers.get(advertisementType);
        return handler != null &&
                handler.isLoaded(advertisementType, placement, extra);
    }

    @Override
    public void load(final String advertisementType,
                     final String placement,
                     final Map<String, Object> extra) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");

        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            final Map<String, Object> extra2 = putIfUserAgeIsPresent(extra);
            handler.load(advertisementType, placement, extra2);
        } else {
            // An unknown type does not throw. The failure goes to the listener as a "loadFinished"
            // event carrying an UnsupportedOperationException, with the caller's original extra
            // and no age keyword.
            listener.get().
                    onPlacementEvent(new PlacementEvent(
                            advertisementType,
                            placement,
                            "loadFinished",
                            new UnsupportedOperationException(
                                    "Unknown advertisementType: " + advertisementType + "."),
                            extra));
        }
    }

    @Override
    public void show(final String advertisementType,
                     final String placement,
                     final Map<String, Object> extra) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");

        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            final Map<String, Object> extra2 = putIfUserAgeIsPresent(extra);
            handler.show(advertisementType, placement, extra2);
        } else {
            // Same handling as load, reported under "showFinished".
            listener.get().
                    onPlacementEvent(new PlacementEvent(
                            advertisementType,
                            placement,
                            "showFinished",
                            new UnsupportedOperationException(
                                    "Unknown advertisementType: " + advertisementType + "."),
                            extra));
        }
    }

    @Override
    public void onAdvertisementImpression(final String advertisementType,
                                          final String identifier,
                                          final Map<String, Object> extra) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(identifier != null,
                "identifier can't be null.");

        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementImpression(advertisementType, identifier, extra);
        } else {
            // Unlike load and show, an unknown type here throws instead of producing an event.
            throw new UnsupportedOperationException(
                    "Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void onAdvertisementClick(final String advertisementType,
                                     final String identifier,
                                     final Map<String, Object> extra) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(identifier != null,
                "identifier can't be null.");

        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementClick(advertisementType, identifier, extra);
        } else {
            // Throws for an unknown type, matching onAdvertisementImpression.
            throw new UnsupportedOperationException(
                    "Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void destroy() {
        // Reset so that a later initialize can run its onInit again.
        hasInitRun = false;

        mBroadcastManager.unsubscribe();

        // The listener is swapped before the handlers are destroyed, so events they raise during
        // teardown still reach mEventHandler but not the outward listener.
        listener.set(NullAdvertisingListener.INSTANCE);
        for(IAdvertising handler : handlers.values()) {
            handler.destroy();
        }
        // Once the map is cleared, typed calls find no handler and broadcast calls do nothing.
        handlers.clear();

        if (mOnDestroy != null) {
            mOnDestroy.run();
        }
        mGluActivityLifecycleCallbacks.destroy();
        mGluActivityLifecycleCallbacks = null;

        mContext = null;
    }

    @Override
    public void onPause() {
        for(IAdvertising handler : handlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        for(IAdvertising handler : handlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public void setUserIdentifier(final String userIdentifier, final Map<String, Object> extra) {
        for (IAdvertising handler : handlers.values()) {
            handler.setUserIdentifier(userIdentifier, extra);
        }
    }

    @Override
    public void internal_setGemsData(final String gemsData, final Map<String, Object> extra) {
        for(IAdvertising handler : handlers.values()) {
            handler.internal_setGemsData(gemsData, extra);
        }
    }

    @Override
    public void discard(final String advertisementType,
                        final String identifier,
                        final Map<String, Object> extra) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");

        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.discard(advertisementType, identifier, extra);
        }
    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {
        // Privacy is recomputed only when all three keys are present, and a key mapped to null
        // still counts. If that recomputation throws, no handler receives the properties.
        if(isPrivacyPolicyUpdate(properties)){
            updatePrivacyStatus(properties);
        }

        for(IAdvertising handler : handlers.values()) {
            handler.setCustomProperties(properties);
        }
    }

    /**
     * hasConsent and ccpaOptOut are read but not required.
     */
    private boolean isPrivacyPolicyUpdate(Map<String, Object> properties){
        return containsKey(properties, "gdprApplies") &&
               containsKey(properties, "ccpaApplies") &&
               containsKey(properties, "underAgeUser");
    }

    private void updatePrivacyStatus(Map<String, Object> properties){
        Boolean gdprApplies = ConfigUtil.getBoolean(properties, "gdprApplies");
        Boolean hasConsent  = ConfigUtil.getBoolean(properties, "hasConsent");
        Boolean ccpaApplies = ConfigUtil.getBoolean(properties, "ccpaApplies");
        Boolean ccpaOptOut  = ConfigUtil.getBoolean(properties, "ccpaOptOut");
        Boolean underAgeUser   = ConfigUtil.getBoolean(properties, "underAgeUser");

        internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies,
                                                       hasConsent,
                                                       ccpaApplies,
                                                       ccpaOptOut,
                                                       underAgeUser));
    }

    /**
     * A null properties map yields false rather than an exception.
     */
    private boolean containsKey(Map<String, Object> properties, String key){
        if(properties != null && properties.containsKey(key)){
            return true;
        }
        return false;
    }

    @Override
    public Reward getReward(final String advertisementType, final String placement) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");

        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            return handler.getReward(advertisementType, placement);
        }

        return null;
    }

    @Override
    public void onCustomActionReceived(final CustomAction ca) {
        listener.get().onCustomActionReceived(ca);
    }

    @Override
    public void onPlacementEvent(final PlacementEvent pe) {
        boolean whenShowStarted = TextUtils.equals(pe.status, "showStarted");
        if(whenShowStarted) {
            // The network name is written into the event's own extra map, so both mEventHandler
            // and the nativeAd listener path see it. It is skipped when the name is empty or the
            // event has no extra.
            String servedByNetwork = mSubscriber.GetServedByAdNetworkAndClear();
            if (!TextUtils.isEmpty(servedByNetwork) && pe.extra != null) {
                pe.extra.put("servedByAdNetwork", servedByNetwork);
            }
        }

        // mEventHandler is assigned in initialize and receives every event before any of the
        // filtering below.
        mEventHandler.onPlacementEvent(pe);

        // These two statuses are internal only and never reach the outward listener.
        if (TextUtils.equals(pe.status, "showAttempt") ||
                TextUtils.equals(pe.status, "singularAdRevenueReport") ) {
            return;
        }

        //don't report 'showStarted' event on banner with 'publisher_revenue' extra
        boolean condition1 = TextUtils.equals(pe.status, "showStarted") &&
                               TextUtils.equals(pe.advertisementType, "banner") &&
                               Common.get(pe.extra, "publisher_revenue") != null;
        boolean condition2 = pe.placement == null;//don't report PlacementEvent without placement
        boolean shouldSendPlacementEvent =  !(condition1 || condition2);
        // For example, an interstitial "showFinished" for placement "p" reaches the listener with
        // extra set to null. A banner "showStarted" whose extra holds publisher_revenue is dropped
        // entirely.
        if (shouldSendPlacementEvent) {
            //nativeAd events keep their extra, all others are sent without it
            if(TextUtils.equals(pe.advertisementType, "nativeAd")) {
                listener.get().onPlacementEvent(pe);
            } else {
                final PlacementEvent pe2 = dropPlacementEventExtraIfNotRequired(pe);
                listener.get().onPlacementEvent(pe2);
            }
        }
    }

    @Override
    public void onRewardReceived(final Reward reward) {
        // Rewards pass no filter: the event handler sees each one first, then the listener.
        mEventHandler.onRewardReceived(reward);

        listener.get().onRewardReceived(reward);
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        // every counted network must reach the "added" stage (3 points); disabled and unsupported ones are left out
        int counter = mPrivacyStages.size() * 3;
        int counted = 0;
        String errorStr = "";
        // Example with four networks at added, added, disabled and started: counter is 12−3=9 and
        // counted is 3+3+2=8, so the call throws and names the started network. Each stage adds at
        // most 3, so the totals match only when every non-excluded network is "added".
        for (Map.Entry<String, String> entry : mPrivacyStages.entrySet()){
            String stage = entry.getValue();
            if(stage.equals("uninitialzed")){
                errorStr += (String)entry.getKey() + " uninitialzed ";
            }
            else if(stage.equals("disabled") || stage.equals("unsupported")) {
                counter -= 3;
            }
            else if(stage.equals("started")) {
                counted += 2;
                errorStr += (String)entry.getKey() + " started ";
            }
            else if(stage.equals("added")){
                counted += 3;
            }

        }

        // An unrecognised stage string adds nothing to counted, so it fails this check just as
        // "uninitialzed" does.
        if(counted != counter){
            throw new UnsupportedOperationException("Not all privacy status have been collected: " + errorStr);
        }

        // The map is detached before the handlers run, so it is consumed on the first successful
        // call only. A throw above leaves it pending for the next call.
        if(mInitHandlers != null) {
            final Map<String, IAction1<PrivacyStatus>> handlers = mInitHandlers;
            mInitHandlers = null;
            for (IAction1<PrivacyStatus> handler : handlers.values()) {
                handler.apply(privacyStatus);
            }
        }

        // Runs on every successful call, after the init handlers, and skips null entries.
        for(IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers.values()) {
            if (handler != null) {
                handler.apply(privacyStatus);
            }
        }
    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> placementToRewardMapping) {
        for(IAdvertising handler : handlers.values()) {
            handler.internal_updateRewardList(placementToRewardMapping);
        }
    }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> placementToAdsFrequencyMap) {
        for(IAdvertising handler : handlers.values()) {
            handler.internal_updateAdsFrequency(placementToAdsFrequencyMap);
        }
    }

    @Override
    public void internal_updateCrossPromotion(final String adType,
                                              final Map<String,Object> normalizedRewardedVideoPlacementToInterstitialPlacementMap,
                                              final Map<String,Object> normalizedPlacementToImpressionCountMap) {

        // Cross-promotion data goes only to the two interstitial handler types; other types are
        // ignored.
        if( ! ( TextUtils.equals(adType, "rewardedInterstitial")
                || TextUtils.equals(adType, "interstitial")))
        {
            return;
        }

        final IAdvertising handler = handlers.get(adType);
        if (handler != null) {
            handler.internal_updateCrossPromotion(adType,normalizedRewardedVideoPlacementToInterstitialPlacementMap,normalizedPlacementToImpressionCountMap);
        }
    }

    @Override
    public void internal_onNewSession() {
        for(IAdvertising handler : handlers.values()) {
            handler.internal_onNewSession();
        }
    }

    // returns a copy of the event without its extra
    private PlacementEvent dropPlacementEventExtraIfNotRequired(final PlacementEvent event) {
        // With no extra, the same event object is returned and no copy is made.
        if(event.extra == null) {
            return event;
        }
        // Every other field, including error and textureInfo, is carried over unchanged.
        return new PlacementEvent(
                event.advertisementType,
                event.placement,
                event.status,
                event.error,
                null,
                event.textureInfo);
    }

    private Map<String, Object> putIfUserAgeIsPresent(final Map<String, Object> extra) {
        // Example: with userAge 25, a new map copies extra and adds "keyword_age" → "m_age:25",
        // leaving the caller's map untouched. With a null or negative age, the caller's map
        // (possibly null) is returned as is.
        if(userAge != null && userAge >= 0) {
            final Map<String, Object> extra2 = Common.createMap();
            if(extra != null) {
                extra2.putAll(extra);
            }
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            final String ageKeyword = String.format(Locale.ENGLISH, "m_age:%d", userAge);
            extra2.put("keyword_age", ageKeyword);
            return extra2;
        }
        return extra;
    }
}
