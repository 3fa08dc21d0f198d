/*
 * Builds the advertising object an app talks to: createAdvertising returns a QueuingAdvertising at
 * once, then on a background thread parses the JSON config and builds an AdvertisingImpl, either
 * straight away or once the event bus delivers config through initFn. The build reads the
 * components section to choose a mediation path (IronSource, MAX, or Tapjoy offer wall alone),
 * starts those SDKs, creates per-ad-type handlers and registers privacy updaters that push
 * PrivacyStatus flags into each started SDK. The impl is then wrapped in a proxy chain, and the
 * outermost proxy becomes the queuing object's delegate. Keys in the disabled section can reject a
 * component by throwing IllegalConfigurationException, which destroys the queuing object.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.max.EAMax;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import io.bidmachine.BidMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

public class GluAdsFactory {
    /**
     * Consent strings handed to Tapjoy's setUserConsent and BidMachine's consent config, chosen by
     * PrivacyStatus.hasConsent.
     */
    private static final String CONSENT_YES = "1";
    private static final String CONSENT_NO = "0";

    private static Map<String, Object> configSdk(Map<String, Object> config) { return ConfigUtil.configSdk(config); }

    private static Map<String, Object> configComponents(Map<String, Object> config) { return ConfigUtil.configComponents(config); }

    public static Map<String, Object> configDisabled(Map<String, Object> config) { return ConfigUtil.configDisabled(config); }

    /**
     * Failed future carrying DisabledException; used as the KillSwitch result for SDKs that are
     * skipped on a path or disabled by config.
     */
    public static Future<?> disabledFuture() { return Futures.failed(new DisabledException()); }

    private static boolean isComponentDisabled(Map<String, Object> config, String sdk, String component) {
        // Builds the component-specific key by capitalizing the component's first letter, with
        // Locale.US so the casing does not depend on the device locale. For example, sdk "max"
        // with component "interstitial" gives "maxInterstitial"; a null or empty component leaves
        // just "max".
        String componentString = sdk + (component != null && component.length() > 0 ? component.substring(0, 1).toUpperCase(Locale.US) + component.substring(1) : "");
        Map<String, Object> disabled = configDisabled(config);
        // The component counts as disabled if either the whole-SDK key or the component key is
        // true, e.g. disabled {"max": false, "maxInterstitial": true} returns true.
        return ConfigUtil.getBoolean(disabled, sdk) || ConfigUtil.getBoolean(disabled, componentString);
    }

    /**
     * Skipping nulls means the handler map, and the key set logged after the build, lists only the
     * components that were actually created.
     */
    private static void putIfNotNull(final Map<String, IAdvertising> handlers, final String adType, final IAdvertising adInstance) {
        if (adInstance != null) {
            handlers.put(adType, adInstance);
        }
    }

    /**
     * List order runs outermost first, as wireProxies expects; today it holds a single
     * SuppressionRulesProxy that receives the config and the creation timestamp.
     */
    private static List<AdvertisingProxy> createProxies(final Callable<Activity> activityGetter, final Map<String, Object> config, final Long initializationTimestamp) {
        AdvertisingProxy suppressionRulesProxy = new SuppressionRulesProxy(activityGetter, config, initializationTimestamp);
        return Arrays.asList(suppressionRulesProxy);
    }

    private static IAdvertising wireProxies(final IAdvertising advertising, final List<AdvertisingProxy> proxies) {
        IAdvertising next = advertising;
        // Walks the list backwards so index 0 ends up outermost: for [A, B], B.init(impl), then
        // A.init(B), and A is returned. An empty list returns the advertising object unchanged.
        for (int i = proxies.size() - 1; i >= 0; i--) {
            AdvertisingProxy runner = proxies.get(i);
            runner.init(next);
            next = runner;
        }

        return next;
    }

    private static GluEventBus eventBus(Map<String, Object> config) {
        // MINOR: think of separate property for global framework "mute".
        boolean eventBusDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.eventBus", false);
        // When the key is true, DISCONNECTED makes createAdvertising skip the config request and
        // keeps the MAX managers from getting a bus.
        return eventBusDisabled ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * doCreateAdvertising scans these types in this order and stops at the first one naming a
     * known mediation. So rewardedInterstitial "ironSource" with interstitial "max" selects only
     * the IronSource path.
     */
    private static List<String> componentTypes() {
        List<String> result = new ArrayList<>();

        // order of cases is important. One which is on top is more prioritised and will be validated first.
        result.add("rewardedInterstitial");
        result.add("interstitial");
        result.add("offerWall");
        result.add("banner");

        return result;
    }

    private final YLogger log = YLoggerFactory.getLogger(getClass());

    public IAdvertising createAdvertising(final Callable<Activity> activityGetter, String jsonConfig, Map<String, Object> runtimeConfig) {
        YLoggers.sdkVersion(log, "gluAds", "7.3.0-37391b5");

        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        // Taken before any background work, so SuppressionRulesProxy receives the time of this
        // call rather than the time the config finally arrives.
        final long initializationTimestamp = System.currentTimeMillis();
        // Background threads read only runtimeConfigCopy, never the caller's runtimeConfig map.
        final Map<String, Object> runtimeConfigCopy = Common.shallowClone(runtimeConfig);
        // Returned to the caller before any SDK starts; doCreateQueuingAdvertising later gives it
        // a delegate, or destroys it if the build throws.
        final QueuingAdvertising queuing = new QueuingAdvertising();
        // Called by ConfigGetterEventHandler with a JSON config and a source label. The label is
        // upper-cased only for the log. A JSON parse error is rethrown on the new thread before
        // doCreateQueuingAdvertising runs, so in that case the queuing object is neither given a
        // delegate nor destroyed.
        IAction2<String, String> initFn = new IAction2<String, String>() {
            public void apply(final String jsonConfig, final String source) {
                log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", source != null ? source.toUpperCase(Locale.US) : null);

                // A separate thread keeps SDK startup and the UI-thread handoffs it posts from
                // blocking whoever delivered the config.
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> config;
                        try {
                            config = JsonUtil.parseJsonObject(jsonConfig);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }
                        doCreateQueuingAdvertising(queuing, activityGetter, config, runtimeConfigCopy, initializationTimestamp);
                    }
                }.start();
            }
        };

        Map<String, Object> config;
        String normalizedJson;
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
            // The re-serialized string, not the caller's raw text, is what the event bus handler
            // receives as the local config.
            normalizedJson = JsonUtil.toJson(config); // <-- upon regeneration, json becomes "normalized".
        } catch (JSONException parseError) {
            throw Common.propagate(parseError);
        }
        boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
        // Seconds to milliseconds with truncation, e.g. 2.5 gives 2500 and the 5.0 default gives
        // 5000.
        long timeoutMS = (long) (ConfigUtil.getDouble(config, "csdk.gluAds.configUpdate.timeoutInSec", 5.0) * 1000.0);
        GluEventBus eventBus = eventBus(config);
        // With no connected bus, or with config updates turned off, the local config is final, so
        // the build starts right away and initFn is never registered.
        if (!eventBus.isConnected() || configUpdateDisabled) {
            log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");
            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAdvertising(queuing, activityGetter, config, runtimeConfigCopy, initializationTimestamp);
                }
            }.start();
        }
        else {
            // Otherwise the build waits until the handler invokes initFn; timeoutMS bounds the
            // config request.
            ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, initFn, normalizedJson).requestConfig(timeoutMS);
        }

        return queuing;
    }

    /**
     * On a RuntimeException the queuing object is destroyed before the exception is rethrown on
     * the background thread, so a rejected config (for example a disabled component) leaves the
     * caller holding a destroyed object.
     */
    private void doCreateQueuingAdvertising(final QueuingAdvertising queuingAdvertising, Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, long initializationTimestamp) {
        try {
            queuingAdvertising.delegateTo(doCreateAdvertising(activityGetter, config, runtimeConfig, initializationTimestamp));
        } catch (RuntimeException e) {
            queuingAdvertising.destroy();
            throw Common.propagate(e);
        }
    }

    private IAdvertising doCreateAdvertising(final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, long initializationTimestamp) {
        // This top-level key, not the disabled section, switches the whole library off; no SDK is
        // started and no proxy is wired around the dummy.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        // Below the supported Android API level everything is replaced by DummyAdvertising, with
        // the SDK level logged.
        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "gluAds", "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        }

        // Common.call invokes activityGetter; the application context is used for the tablet
        // check, the broadcast manager and the impl.
        Context context = Common.call(activityGetter).getApplicationContext();
        boolean isTablet = DeviceUtil.isTablet(context);
        // KillSwitch collects each SDK's start future, and CustomSettings carries shared state
        // such as the Tapjoy connect state; both are filled in below and passed to the component
        // creators.
        KillSwitch killSwitch = new KillSwitch();
        DebugSettings debugSettings = new DebugSettings();
        // debug.all in the sdk section turns on toasts and also serves as the debug flag passed to
        // every SDK setup below.
        debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");

        if (ConfigUtil.getBoolean(configSdk(config), "disabled.callTracking", false)) {
            GluAdsNativeBridge.disableCallTracking();
        }

        CustomSettings customSettings = new CustomSettings();

        // Falls back to a dummy broadcast manager when GluBroadcastManager reports it is
        // unsupported.
        IBroadcastManger broadcastManger = GluBroadcastManager.isSupported() ? GluBroadcastManager.getInstance(Common.call(activityGetter).getApplicationContext()) : DummyBroadcastManger.INSTANCE;
        AdvertisingImpl impl = new AdvertisingImpl(broadcastManger, context);

        PrivacyStatus privacyStatus = null;
        // Double negative: runtime-config privacy flags are used only when
        // disabled.privacyFlagsInRTConfig is explicitly false. With the default true,
        // privacyStatus stays null and null is what the SDK creators receive.
        boolean privacyFlagsInRTConfig = !ConfigUtil.getBoolean(configSdk(config), "disabled.privacyFlagsInRTConfig", true);
        if (privacyFlagsInRTConfig) {
            // Privacy flags are taken from the runtime config.
            boolean gdprApplies = ConfigUtil.getBoolean(runtimeConfig, "gdprApplies", false);
            // hasConsent defaults to true while the other flags default to false, so a runtime
            // config with only gdprApplies=true is treated as consented.
            boolean hasConsents = ConfigUtil.getBoolean(runtimeConfig, "hasConsent", true);
            boolean ccpaApplies = ConfigUtil.getBoolean(runtimeConfig, "ccpaApplies", false);
            boolean ccpaOptOut = ConfigUtil.getBoolean(runtimeConfig, "ccpaOptOut", false);
            boolean underAgeUser = ConfigUtil.getBoolean(runtimeConfig, "underAgeUser", false);

            privacyStatus = new PrivacyStatus(gdprApplies, hasConsents, ccpaApplies, ccpaOptOut, underAgeUser);
        }

        final LoadingScreen loadingScreen = new LoadingScreen();
        // The loading screen is initialized on the UI thread inside a FutureTask. FutureTask
        // captures any exception rethrown from call(), and nothing here reads the future, so an
        // initialization error is only logged and the build goes on.
        boolean offerWallLoadingIndicator = !ConfigUtil.getBoolean(configSdk(config), "disabled.offerWallLoadingIndicator", false);
        if (offerWallLoadingIndicator) {
            FutureTask<Object> future = new FutureTask<>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        loadingScreen.initialize(activityGetter);
                    } catch (Throwable e) {
                        YLoggers.sdkConfigurationError(log, "offerWall", "l", "gluAds", "e", e);
                        throw e;
                    }
                    return null;
                }
            });
            Common.runOnUIThread(future);
        }

        // The in-app message indicator requires the offer-wall indicator as well; when false,
        // onInit passes null instead of the loading screen.
        boolean inAppMessageAdLoadingIndicator = offerWallLoadingIndicator && !ConfigUtil.getBoolean(configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);

        boolean useISMediation = false;
        boolean useMAXMediation = false;
        Map<String, Object> components = configComponents(config);
        // The first component type with a recognized value decides the path. "appLovin", "max" and
        // "moPub" all select MAX, and other values such as "tapjoy" let the scan continue. If
        // nothing matches, both flags stay false and only the Tapjoy offer-wall check below
        // applies.
        for (String type : componentTypes()) {
            String component = ConfigUtil.getString(components, type);
            if (TextUtils.equals(component, "ironSource")) {
                useISMediation = true;
                break;
            } else if (TextUtils.equals(component, "appLovin") || TextUtils.equals(component, "max") || TextUtils.equals(component, "moPub")) {
                useMAXMediation = true;
                break;
            }
        }

        // Initialize the component handlers along with the mediation SDKs.
        Map<String, IAdvertising> handlers = Common.createMap();
        // IronSource path: Tapjoy is never connected, so it gets a disabled future and is reported
        // disabled. A fresh TapjoyConnectState is still needed because
        // createTapjoyOfferWallManager sets a listener on it, and createTapjoy, which normally
        // assigns it, is not called here.
        if (useISMediation) {
            killSwitch.ironSourceEnabled = EAIronSource.createIronSource(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, impl, true);
            killSwitch.tapjoyEnabled = disabledFuture();
            customSettings.tapjoyConnectState = new TapjoyConnectState();

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(Common.call(activityGetter), "tapjoy", "disabled", null, impl);
            // The mediation SDK is started above before the managers are created, and each creator
            // may return null or throw for its own component.
            IAdvertising interstitialAds = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, isTablet, customSettings);
            IAdvertising rewardedInterstitialAds = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings);
            IAdvertising offerWallAds = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
            putIfNotNull(handlers, "interstitial", interstitialAds);
            putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitialAds);
            putIfNotNull(handlers, "offerWall", offerWallAds);
        } else if (useMAXMediation) {
            killSwitch.appLovinEnabled = EAMax.createMAX(activityGetter, config, customSettings, debugSettings.isToastEnabled, privacyStatus, impl);
            // The MAX path also starts Tapjoy for the offer wall; createTapjoy assigns the connect
            // state that createTapjoyOfferWallManager later uses.
            killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, impl);
            IAdvertising interstitialAds = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, isTablet, customSettings);
            putIfNotNull(handlers, "interstitial", interstitialAds);
            IAdvertising rewardedInterstitialAds = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings);
            putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitialAds);
            IAdvertising offerWallAds = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
            putIfNotNull(handlers, "offerWall", offerWallAds);
        } else if (TextUtils.equals(ConfigUtil.getString(components, "offerWall"), "tapjoy")) {
            // A no-op updater, because none of these networks is running to receive privacy
            // changes.
            IAction1<PrivacyStatus> defaultPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
                @Override
                public void apply(final PrivacyStatus privacyStatus) {
                }
            };
            for (final String adNetwork: Consts.SDK_ARRAY_AD_NETWORKS) {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, adNetwork, "disabled", defaultPrivacyStatusUpdater, impl);
            }
            killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, impl);
            IAdvertising offerWallAds = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
            putIfNotNull(handlers, "offerWall", offerWallAds);
        }

        Map<String, Object> disabledConfigs = configDisabled(config);
        // Both native-ad branches test the same "nativeAd" value against different names, so at
        // most one of them runs, and each can be disabled by its own key.
        if (!ConfigUtil.getBoolean(disabledConfigs, "anzu") && TextUtils.equals(ConfigUtil.getString(components, "nativeAd"), "anzu")) {
            EAAnzu.createAnzu(activityGetter, config, customSettings, debugSettings.isToastEnabled, privacyStatus, impl);
            IAdvertising nativeAdManager = EAAnzu.createNativeAdManager(activityGetter, config,
                    debugSettings.isToastEnabled);
            putIfNotNull(handlers, "nativeAd", nativeAdManager);
        }
        if (!ConfigUtil.getBoolean(disabledConfigs, "bidStack") && TextUtils.equals(ConfigUtil.getString(components, "nativeAd"), "bidStack")) {
            EABidStack.initBidStack(activityGetter, config, customSettings, debugSettings.isToastEnabled, privacyStatus, impl);
            IAdvertising nativeAdManager = EABidStack.createNativeAdManager(activityGetter, config,
                    debugSettings.isToastEnabled);
            putIfNotNull(handlers, "nativeAd", nativeAdManager);
        }

        // Handlers must be in place before impl.initialize runs the onInit callback.
        impl.setComponentHandlers(handlers);
        YLoggers.sdkConfiguration(log, "gluAds", "handlers", handlers.keySet());

        String rewardedInterstitialMediation = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        // The rewards key is prefixed by the rewardedInterstitial component value, e.g. "max"
        // reads "max.rewards" from the sdk section. A missing component concatenates to
        // "null.rewards", and a missing map falls back to an empty map, which serializes as an
        // empty JSON object.
        final Map<String, Object> defaultRewards = ConfigUtil.getMap(configSdk(config), rewardedInterstitialMediation + ".rewards", Collections.EMPTY_MAP);
        final Map<String, Object> defaultFrequency = ConfigUtil.getMap(configSdk(config), "frequency", Collections.EMPTY_MAP);

        final GluEventBus gluEventBus = eventBus(config);
        // Re-derives the same bus choice as createAdvertising; with DISCONNECTED the handler is
        // still created and subscribed.
        final GluAdsEventHandler eh = GluAdsEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, impl);
        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false)) {
            eh.enableAutoRulesTagFetchOnShow();
        }
        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.xpv2ImpressionMapping", false)) {
            eh.enableImpressionMapping();
        }

        // Handed to impl.initialize. It reports init with the version and the optional loading
        // screen, then requests reward and rules config, sending the config's defaults as JSON.
        final Runnable onInit = new Runnable() {
            public void run() {
                eh.onInit("7.3.0-37391b5", inAppMessageAdLoadingIndicator ? loadingScreen : null);
                eh.requestRewardConfig(JsonUtil.toJson(defaultRewards));
                eh.requestRulesConfig(JsonUtil.toJson(defaultFrequency), null);
            }
        };

        final Runnable onDestroy = new Runnable() {
            public void run() {
                eh.onDestroy();
            }
        };
        impl.initialize(onInit, onDestroy, eh);

        // The runtime flags are pushed after initialize, so the updaters registered during SDK
        // startup receive them; skipped when privacyStatus is null.
        if (privacyFlagsInRTConfig) {
            impl.internal_updatePrivacyStatus(privacyStatus);
        }

        // Another double negative: the runtime userIdentifier is applied only when
        // setUIDFromRTConf is explicitly false and the runtime config has a non-null value.
        boolean useUserIDFromRuntimeConfig = !ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.setUIDFromRTConf", true);
        String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        if (useUserIDFromRuntimeConfig && userIdentifier != null) {
            impl.setUserIdentifier(userIdentifier, null); // no callback
        }

        // The impl is wrapped last, so the object returned to doCreateQueuingAdvertising is the
        // outermost proxy, not the impl.
        List<AdvertisingProxy> proxies = createProxies(activityGetter, config, initializationTimestamp);
        return wireProxies(impl, proxies);
    }

    /**
     * Returns null when the interstitial component is absent or of an unknown type (logged), and
     * throws IllegalConfigurationException when the chosen SDK or its interstitial component is
     * disabled.
     */
    private IAdvertising createInterstitialOrDie(Callable<Activity> activityGetter, Map<String, Object> config, KillSwitch killSwitch, DebugSettings debugSettings, boolean isTablet, CustomSettings customSettings) {
        IAdvertising interstitialManager;

        String handler = ConfigUtil.getString(configComponents(config), "interstitial");

        if (TextUtils.isEmpty(handler)) {
            YLoggers.componentConfiguration(log, "interstitial", "enabled", false);
            interstitialManager = null;
        }

        else if (TextUtils.equals(handler, "ironSource")) {
            if (isComponentDisabled(config, "ironSource", "interstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            interstitialManager = EAIronSource.createIronSourceInterstitialManager(activityGetter, config, isTablet);
        }

        else if (TextUtils.equals(handler, "max") || TextUtils.equals(handler, "appLovin") || TextUtils.equals(handler, "moPub")) {
            if (isComponentDisabled(config, "max", "interstitial")) {
                throw new IllegalConfigurationException("max is disabled.");
            }
            GluEventBus gluEventBus = eventBus(config);
            // The MAX manager gets no event bus when the bus is disconnected or the
            // rewardedInterstitialCrossPromoBlocked flag is set in the disabled section.
            if (gluEventBus == GluEventBus.DISCONNECTED || ConfigUtil.getBoolean(configDisabled(config), "rewardedInterstitialCrossPromoBlocked", false)) {
                gluEventBus = null;
            }
            interstitialManager = EAMax.createInterstitialManager(activityGetter, config, isTablet, gluEventBus);
        }

        else {
            interstitialManager = null;
            YLoggers.componentConfiguration(log, "interstitial", "l", "gluAds", "i", "unsupportedType", "v", handler);
        }

        return interstitialManager;
    }

    /**
     * Same contract as createInterstitialOrDie for the rewardedInterstitial component: null when
     * absent or of an unknown type, and an exception when disabled.
     */
    private IAdvertising createRewardedInterstitialOrDie(Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, KillSwitch killSwitch, DebugSettings debugSettings, boolean isTablet, CustomSettings customSettings) {
        IAdvertising rewardedInterstitialManager;

        String handler = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

        if (TextUtils.isEmpty(handler)) {
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "enabled", false);
            rewardedInterstitialManager = null;
        }

        else if (TextUtils.equals(handler, "ironSource")) {
            if (isComponentDisabled(config, "ironSource", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            rewardedInterstitialManager = EAIronSource.createIronSourceRewardedInterstitialManager(activityGetter, config, isTablet);
        }

        else if (TextUtils.equals(handler, "max") || TextUtils.equals(handler, "appLovin") || TextUtils.equals(handler, "moPub")) {
            if (isComponentDisabled(config, "max", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("MAX is disabled.");
            }
            // The MAX branch also honors the appLovin keys, e.g. disabled
            // {"appLovinRewardedInterstitial": true} rejects a handler of "max".
            if (isComponentDisabled(config, "appLovin", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("appLovin is disabled.");
            }
            GluEventBus gluEventBus = eventBus(config);
            if (gluEventBus == GluEventBus.DISCONNECTED || ConfigUtil.getBoolean(configDisabled(config), "rewardedInterstitialCrossPromoBlocked", false)) {
                gluEventBus = null;
            }
            rewardedInterstitialManager = EAMax.createRVManager(activityGetter, config, isTablet, gluEventBus);
        }

        else {
            rewardedInterstitialManager = null;
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "i", "unsupportedType", "v", handler);
        }

        return rewardedInterstitialManager;
    }

    private IAdvertising createOfferWallOrDie(final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, KillSwitch killSwitch, DebugSettings debugSettings, boolean isTablet, LoadingScreen loadingScreen, CustomSettings customSettings) {
        IAdvertising offerwallManager;

        String handler = ConfigUtil.getString(configComponents(config), "offerWall");

        // The tapjoy disable keys turn the offer wall off whatever its handler is, and they turn
        // it off quietly with null instead of throwing.
        if (TextUtils.isEmpty(handler) || isComponentDisabled(config, "tapjoy", "offerWall")) {
            YLoggers.componentConfiguration(log, "offerWall", "enabled", false);
            offerwallManager = null;
        }

        else if (TextUtils.equals(handler, "tapjoy") || TextUtils.equals(handler, "moPub") || TextUtils.equals(handler, "fyber")) {
            YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", handler);
            offerwallManager = createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet, customSettings);
        }

        else {
            YLoggers.componentConfigurationError(log, "offerWall", "l", "gluAds", "e", "unsupportedType", "v", handler);
            // Unlike the interstitial creators, an unknown offer-wall type throws, which fails the
            // whole build and destroys the queuing object.
            throw new IllegalConfigurationException("Unsupported offerWall type: " + handler + ".");
        }

        return offerwallManager;
    }

    /**
     * Returns null in both branches; the only difference is whether the log says disabled or
     * unsupported type.
     */
    private IAdvertising createBannerOrDie(Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, KillSwitch killSwitch, DebugSettings debugSettings, boolean isTablet, CustomSettings customSettings) {
        IAdvertising bannerManager;

        String handler = ConfigUtil.getString(configComponents(config), "banner");

        if (TextUtils.isEmpty(handler)) {
            YLoggers.componentConfiguration(log, "banner", "enabled", false);
            bannerManager = null;
        }

        else {
            YLoggers.componentConfiguration(log, "banner", "l", "gluAds", "i", "unsupportedType", "v", handler);
            bannerManager = null;
        }

        return bannerManager;
    }

    private IAdvertising createTapjoyOfferWallManager(Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, LoadingScreen loadingScreen, boolean isTablet, CustomSettings customSettings) {
        // Below the supported API level a dummy stands in for the manager, so no placement mapping
        // is required.
        if (!AdvertisingUtil.isAPIEnabled()) {
            return new DummyAdvertising();
        }

        // The mapping variant is picked by isTablet, and an empty mapping is a configuration
        // error.
        Map<String, Object> placementMappingConfig = ConfigUtil.getConfigMapVariant(configSdk(config), "tapjoy.offerWallPlacementMapping", isTablet, null);
        if (Common.isEmpty(placementMappingConfig)) {
            throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
        }
        Map<String, String> placementMapping = Common.mapSSFromConfig(placementMappingConfig);
        // A "*" entry becomes the default placement and is removed from the mapping, e.g. {"*":
        // "A", "store": "B"} gives mapping {"store": "B"} and default "A"; without "*" the default
        // is null.
        String defaultPlacementId = placementMapping.remove("*");

        TapjoyOfferWallManager mgr = new TapjoyOfferWallManager(activityGetter, placementMapping, defaultPlacementId, loadingScreen);
        // Registers the manager as the connect-state listener; createTapjoy's connect callbacks
        // clear the listener once the connection succeeds or fails.
        customSettings.tapjoyConnectState.setListener(mgr);

        return mgr;
    }

    /**
     * Returns a disabled future when Tapjoy is turned off or the API level is unsupported.
     * Otherwise it returns a settable future that completes with "tapjoy" immediately when there
     * is no sdkKey, or later from the connect callbacks with the name or an exception.
     */
    private Future<?> createTapjoy(final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, final CustomSettings customSettings, final boolean isDebug, final PrivacyStatus privacyStatus, final AdvertisingImpl impl) {
        log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());

        Map<String, Object> disabled = configDisabled(config);
        String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        final Activity activity = Common.call(activityGetter);
        // Assigned before any early return, so createTapjoyOfferWallManager finds a connect state
        // on every path through this method.
        customSettings.tapjoyConnectState = new TapjoyConnectState();

        if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, impl);
            return disabledFuture();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, impl);
            return disabledFuture();
        }

        // The stage is marked started before the updater is registered as "added", so later
        // PrivacyStatus changes reach Tapjoy's privacy policy.
        impl.updatePrivacyStage("tapjoy", "started");
        IAction1<PrivacyStatus> tapjoyPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus privacyStatus) {
                TJPrivacyPolicy tjPrivacyPolicy = Tapjoy.getPrivacyPolicy();

                // Consent is set only when GDPR applies; the debug logs note that the SDK offers
                // no getter to read the value back.
                if (privacyStatus.gdprApplies) {
                    log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                    log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                    tjPrivacyPolicy.setUserConsent(privacyStatus.hasConsent ? CONSENT_YES : CONSENT_NO);
                }

                // The US privacy string depends on the opt-out flag when CCPA applies; otherwise a
                // separate fixed value is set.
                if (privacyStatus.ccpaApplies) {
                    tjPrivacyPolicy.setUSPrivacy(privacyStatus.ccpaOptOut ? "1YY-" : "1YN-");
                    if (isDebug) {
                        log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                    }
                }
                else {
                    tjPrivacyPolicy.setUSPrivacy("1---");
                }

                // underAgeUser drives both the below-consent-age flag and opting out of the
                // advertising ID.
                tjPrivacyPolicy.setBelowConsentAge(privacyStatus.underAgeUser);
                Tapjoy.optOutAdvertisingID(activity, privacyStatus.underAgeUser);
            }
        };
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added", tapjoyPrivacyStatusUpdater, impl);

        final Futures.SettableFuture<String> connectResult = Futures.settable();
        // Without an sdkKey the updater stays registered but Tapjoy is never connected, and the
        // future succeeds at once.
        if (TextUtils.isEmpty(sdkKey)) {
            connectResult.set("tapjoy");
            return connectResult;
        }

        final Hashtable<String, Object> connectFlags = new  Hashtable<>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", isDebug);

        // Connect runs on the UI thread. The connect state is true from just before connect until
        // either callback sets it false and detaches the offer-wall listener.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                customSettings.tapjoyConnectState.set(true);

                Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", true);
                        // The future completes before the session is started, so anything waiting
                        // on it may run before startSession returns.
                        connectResult.set("tapjoy");
                        Tapjoy.setDebugEnabled(isDebug);
                        Tapjoy.setActivity(activity);
                        Tapjoy.startSession();
                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
                        customSettings.tapjoyConnectState.set(false);
                        customSettings.tapjoyConnectState.setListener(null);
                    }

                    @Override
                    public void onConnectFailure() {
                        // Failure completes the future with an exception instead of throwing, so
                        // the rest of the build is unaffected.
                        Exception e = new Exception("Tapjoy SDK is not initialized.");
                        YLoggers.sdkConfigurationError(log, "tapjoy", "l", "gluAds", "e", e);
                        connectResult.setException(e);
                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
                        customSettings.tapjoyConnectState.set(false);
                        customSettings.tapjoyConnectState.setListener(null);
                    }
                });
            }
        });

        return connectResult;
    }

    /**
     * Three checks each report BidMachine disabled and return a disabled future: the disabled key,
     * an unsupported API level, or an empty sellerId. Otherwise BidMachine is initialized
     * synchronously and a successful future carrying "bidMachine" is returned.
     */
    private Future<?> createBidMachine(final Callable<Activity> activityGetter, Context context, Map<String, Object> config, final boolean testMode, final PrivacyStatus privacyStatus, final AdvertisingImpl impl) {
        String sellerId = ConfigUtil.getString(configSdk(config), "bidMachine.sellerId");
        boolean bidMachineDisabled = ConfigUtil.getBoolean(configDisabled(config), "bidMachine");
        if (bidMachineDisabled) {
            YLoggers.sdkConfiguration(log, "bidMachine", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "bidMachine", "disabled", null, impl);
            return disabledFuture();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "bidMachine", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "bidMachine", "disabled", null, impl);
            return disabledFuture();
        }

        if (TextUtils.isEmpty(sellerId)) {
            YLoggers.sdkConfiguration(log, "bidMachine", "l", "gluAds", "enabled", false, "v", "BidMachine sellerId is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "bidMachine", "disabled", null, impl);
            return disabledFuture();
        }
        final Activity activity = Common.call(activityGetter);
        // Test mode and logging are switched on before initialize so they apply from startup.
        if (testMode) {
            YLoggers.sdkConfiguration(log, "bidMachine", "BidMachine test mode enabled");
            BidMachine.setTestMode(true);
            BidMachine.setLoggingEnabled(true);
        }
        BidMachine.initialize(context, sellerId);
        YLoggers.sdkConfiguration(log, "bidMachine", "BidMachine Initialization completed");

        impl.updatePrivacyStage("bidMachine", "started");
        IAction1<PrivacyStatus> bidMachinePrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus privacyStatus) {
                // Unlike the Tapjoy updater, nothing is set when CCPA does not apply, while COPPA
                // is set on every update from underAgeUser.
                if (privacyStatus.gdprApplies) {
                    BidMachine.setSubjectToGDPR(true);
                    BidMachine.setConsentConfig(privacyStatus.hasConsent, privacyStatus.hasConsent ? CONSENT_YES : CONSENT_NO);
                    if (testMode) {
                        log.d("GDPR.APPLIES", "bidMachine", "No getter provided by BidMachine SDK.");
                        log.d("ADS.CONSENT", "bidMachine", "No getter provided by BidMachine SDK.");
                    }
                }

                if (privacyStatus.ccpaApplies) {
                    BidMachine.setUSPrivacyString(privacyStatus.ccpaOptOut ? "1YYY" : "1YNY");
                    if (testMode) {
                        log.d("CCPA", "l", "bidMachine", "optOut", "No getter provided by BidMachine SDK.");
                    }
                }

                BidMachine.setCoppa(privacyStatus.underAgeUser);
            }
        };
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidMachine", "added", bidMachinePrivacyStatusUpdater, impl);

        log.d("SDK.VERSION", "bidMachine", "1.8.0");
        YLoggers.sdkConfiguration(log, "bidMachine", "l", "gluAds", "enabled", true);

        return Futures.successful("bidMachine");
    }
}
