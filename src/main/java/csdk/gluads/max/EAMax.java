/*
 * Sets up the AppLovin MAX SDK and builds the MAX ad managers from a nested config map. createMAX
 * runs first: it records which MAX adapter classes are disabled, checks the SDK key, prepares SDK
 * settings and registers a privacy updater with AdvertisingUtil. When that updater is applied, it
 * pushes consent flags into AppLovin and Facebook settings, gets the SDK instance and swaps each
 * EAMaxManagerProxy handler for a real manager. The static adapterDisabled overloads read the
 * disabled set that createMAX builds, so createMAX must run before any of them.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;

import csdk.gluads.Consts;
import csdk.gluads.CustomSettings;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Sets up the AppLovin MAX SDK and creates the MAX ad managers.
 */
public class EAMax {

private final static YLogger log = YLoggerFactory.getLogger(EAMax.class);
/**
 * Assigned only after at least one proxy handler has been replaced with a real manager, just
 * before initializeSdk is called.
 */
private static AppLovinSdk mSdk;
//ad network name -> MAX adapter class name
private static Map <String, String> mAdapterNames = new HashMap<String, String>();
static {
    mAdapterNames.put( "facebookAudienceNetwork", "com.applovin.mediation.adapters.FacebookMediationAdapter" );
    mAdapterNames.put( "fyber", "com.applovin.mediation.adapters.InneractiveMediationAdapter" );
    mAdapterNames.put( "adMob", "com.applovin.mediation.adapters.GoogleMediationAdapter" );
    mAdapterNames.put( "gam", "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter" );
    mAdapterNames.put( "ironSource", "com.applovin.mediation.adapters.IronSourceMediationAdapter" );
    mAdapterNames.put( "mintegral", "com.applovin.mediation.adapters.MintegralMediationAdapter" );
    mAdapterNames.put( "tapjoy", "com.applovin.mediation.adapters.TapjoyMediationAdapter" );
    mAdapterNames.put( "unityAds", "com.applovin.mediation.adapters.UnityAdsMediationAdapter" );
    mAdapterNames.put( "vungle", "com.applovin.mediation.adapters.VungleMediationAdapter" );
}

/**
 * Holds MAX adapter class names, not network names. It stays null until createMAX creates it, so
 * isAdapterDisabled would throw NullPointerException if called earlier.
 */
private static Set<String> mDisabledAdapters;
//in this case String is the MAX adapter class name
public static boolean isAdapterDisabled(String adapter) { return mDisabledAdapters.contains(adapter); }
//if returned false it means that listener has not been executed with isAdapterDisabled == true
public static boolean adapterDisabled(String adapter, MaxAdapter.OnCompletionListener listener) {
    // Each overload returns true after it has failed the given listener in that listener's own
    // way, so the caller can return at once. A null listener still yields true.
    if (isAdapterDisabled(adapter)) {
        if (listener != null) {
            // Initialization is reported as INITIALIZED_FAILURE with a null message.
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, null);
        }
        return true;
    }
    return false;
}

public static boolean adapterDisabled(String adapter, MaxInterstitialAdapterListener listener) {
    if (isAdapterDisabled(adapter)) {
        if (listener != null) {
            // Interstitial, rewarded interstitial and rewarded loads are failed with a null
            // MaxError.
            listener.onInterstitialAdLoadFailed(null);
        }
        return true;
    }
    return false;
}

public static boolean adapterDisabled(String adapter, MaxRewardedInterstitialAdapterListener listener) {
        if (isAdapterDisabled(adapter)) {
        if (listener != null) {
            listener.onRewardedInterstitialAdLoadFailed(null);
        }
        return true;
    }
    return false;
}

public static boolean adapterDisabled(String adapter, MaxRewardedAdapterListener listener) {
        if (isAdapterDisabled(adapter)) {
        if (listener != null) {
            listener.onRewardedAdLoadFailed(null);
        }
        return true;
    }
    return false;
}

public static boolean adapterDisabled(String adapter, final MaxSignalCollectionListener callback) {
    if (isAdapterDisabled(adapter)) {
        if (callback != null) {
            // Signal collection is the only case that gets a text reason, built from the adapter
            // class name.
            callback.onSignalCollectionFailed(adapter + " is disabled");
        }
        return true;
    }
    return false;
}

public static Future<?> createMAX(final Callable<Activity> activityGetter,
                                  Map<String, Object> config,
                                  final CustomSettings customSettings,
                                  final boolean isDebug,
                                  final PrivacyStatus privacyStatus,
                                  final AdvertisingImpl impl) {
        // Rebuilt on every createMAX call, so adapters disabled by an earlier config do not carry
        // over.
        mDisabledAdapters = new HashSet<String>();

        Map<String, Object> disabled = GluAdsFactory.configDisabled(config);
        final Activity activity = Common.call(activityGetter);
        IAction1<PrivacyStatus> defaultPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
        public void apply(PrivacyStatus privacyStatus) {
            //intentionally empty
        }
    };
        // Every listed network gets an "added" privacy broadcast whether or not it is disabled.
        // Disabling a network only affects the adapter set.
        for (String adNetwork : Consts.SDK_ARRAY_AD_NETWORKS) {
        if (ConfigUtil.getBoolean(disabled, adNetwork)) {
            mDisabledAdapters.add(getAdapterClassName(adNetwork));
        }
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(
                activity,
                adNetwork,
                "added",
                defaultPrivacyStatusUpdater,
                impl);
    }
        // "gam" is checked outside the loop, so its adapter is added whether or not the network
        // list contains it. The HashSet ignores a duplicate entry.
        if (ConfigUtil.getBoolean(disabled, "gam")) {
            mDisabledAdapters.add(getAdapterClassName("gam"));
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        final String sdkKey = ConfigUtil.getString(sdkConfig, "appLovin.sdkKey");
        // With no SDK key, "appLovin" is broadcast as disabled and no privacy updater is
        // registered, so no manager is ever created from an SDK.
        if (TextUtils.isEmpty(sdkKey)) {
        YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false, "v", "AppLovin SDK key is null or empty");
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "disabled", null, impl);
        return GluAdsFactory.disabledFuture();
    }

        final AppLovinSdkSettings settings;
        // These settings are shared with the updater below, which adds extra parameters to them
        // before passing them to AppLovinSdk.getInstance.
        settings = new AppLovinSdkSettings(activity);
        //verbose logging only in debug builds
        settings.setVerboseLogging(isDebug);
        //creative debugger disabled in release builds
        if (!isDebug) settings.setCreativeDebuggerEnabled(false);

        boolean isMAXTestModeEnabled = ConfigUtil.getBoolean(sdkConfig, "debug.maxTestMode");
        if (isMAXTestModeEnabled) {
        // In MAX test mode, the device's advertising ID is registered as a test device. If the ID
        // is empty, nothing is registered and ads load normally.
        String gaid = Common.getGAID(activity);
        if (!TextUtils.isEmpty(gaid)) {
            settings.setTestDeviceAdvertisingIds(Arrays.asList(gaid));
        }
    }

        IAction1<PrivacyStatus> appLovinPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
        // GDPR values are written only when GDPR applies, and CCPA values only when CCPA applies.
        // The age-restricted flag is always written.
        public void apply(final PrivacyStatus privacyStatus) {
            // Privacy Policy
            if (privacyStatus.gdprApplies) {
                settings.setExtraParameter("consent_dialog_state", "applies");
                settings.setExtraParameter("huc", Boolean.toString(privacyStatus.hasConsent));
                AppLovinPrivacySettings.setHasUserConsent(privacyStatus.hasConsent, activity);

            }
            if (privacyStatus.ccpaApplies) {
                settings.setExtraParameter("dns", Boolean.toString(privacyStatus.ccpaOptOut));
                AppLovinPrivacySettings.setDoNotSell(privacyStatus.ccpaOptOut, activity);
            }
            AppLovinPrivacySettings.setIsAgeRestrictedUser(privacyStatus.underAgeUser, activity);

            //Facebook Limited Data Use when the user opted out of sale
            if (privacyStatus.ccpaOptOut) {
                // A CCPA opt-out turns on the "LDU" data processing option with both numeric
                // arguments 0. Otherwise an empty option array is passed.
                AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[] { });
            }


            // Runs after the extra parameters above are set, so the instance is built with the
            // current consent values.
            AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, activity);
            if (sdk == null) {
                log.e("max", "Cannot acces AppLovinSdk instance");
                // Without an SDK instance, "appLovin" is broadcast as disabled and every handler
                // is left unchanged.
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "disabled", null, impl);
                return;
            }
            // Starts true and becomes false once any proxy is replaced. So initializeSdk runs only
            // when at least one handler was an EAMaxManagerProxy.
            boolean initialized = true;
            Map<String, IAdvertising> handlers = impl.getComponentHandlers();
            for (Map.Entry<String, IAdvertising> entry: handlers.entrySet()) {
                IAdvertising p = entry.getValue();
                if (p != null) {
                    try {
                        // The cast is the type test. A handler that is not a proxy throws
                        // ClassCastException and keeps its entry. Each proxy's entry is
                        // overwritten under the same key with the manager it builds from the SDK.
                        EAMaxManagerProxy m = (EAMaxManagerProxy) p;
                        handlers.put(entry.getKey(), m.createManager(sdk));
                        initialized = false;
                    } catch (ClassCastException e) {
                        // Simply ignore to skip non-relevant entries
                    }
                }
            }

            if (!initialized) {
                // The mediation provider is set on the SDK before initializeSdk is called.
                sdk.setMediationProvider("max");
                mSdk = sdk;
                // MAX SDK Init
                log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION, "m", "sdkInitialize begin");
                // The completion callback only logs. Managers already exist by this point, before
                // initialization finishes.
                mSdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                        log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION, "m", "onSdkInitialized");
                    }
                });
            }
        }
    };
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "added", appLovinPrivacyStatusUpdater, impl);
        YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", true);
        // Returns an already completed future, so callers do not wait for the SDK to initialize.
        return Futures.successful("max");
}

public static IAdvertising createRVManager(
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final boolean isTablet,
            final GluEventBus eventBus
    ) {
    // A "max" flag in the disabled section returns a DummyAdvertising in place of a proxy, and the
    // rest of the config is never read.
    Map<String, Object> disabled = ConfigUtil.configDisabled(config);
    if (ConfigUtil.getBoolean(disabled, "max")) {
        YLoggers.sdkConfiguration(log, "max", "l", "gluAds", "enabled", false);
        return new DummyAdvertising();
    }

    Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
    //map to corresponding GA placement
    Map<String, Object> placementMappingConfig =
            ConfigUtil.getConfigMapVariant(sdkConfig, "max.rewardedInterstitialPlacementMapping", isTablet, null);
    Map<String, String> placementMapping = Common.mapSSFromConfig(placementMappingConfig);
    Map<String, Object> defaultFrequency = ConfigUtil.getMap(sdkConfig, "frequency", null);
    // Defaults to "," when the config gives no separator.
    String separator = ConfigUtil.getString(sdkConfig, "max.placementRewardSeparator", ",");
    Map<String, Object> configReward = ConfigUtil.getMap(sdkConfig, "max.rewards");
    // Both capping flags are read from the disabled section, not from the SDK section, and each
    // defaults to false.
    boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disabled, "isLoadedIgnoreFrequencyCapping", false);
    boolean shouldIgnoreGlobalFrequencyCapping = ConfigUtil.getBoolean(disabled, "globalFrequencyCapping", false);
    boolean isDebug = ConfigUtil.getBoolean(sdkConfig, "debug.all", false);

    // The proxy gets type "rewardedInterstitial" along with the reward config and separator. It
    // creates the SDK-backed manager later, when the privacy updater calls createManager.
    return new EAMaxManagerProxy(
            "rewardedInterstitial",
            activityGetter,
            placementMapping,
            defaultFrequency,
            separator,
            configReward,
            ConfigUtil.shouldSendImpressionData(disabled),
            isLoadedIgnoreFrequencyCapping,
            shouldIgnoreGlobalFrequencyCapping,
            isDebug,
            eventBus);
}

public static IAdvertising createInterstitialManager(
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final boolean isTablet,
            final GluEventBus gluEventBus
    ) {
    Map<String, Object> disabled = ConfigUtil.configDisabled(config);
    if (ConfigUtil.getBoolean(disabled, "max")) {
        YLoggers.sdkConfiguration(log, "max", "l", "gluAds", "enabled", false);
        return new DummyAdvertising();
    }

    Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
    //map to corresponding GA placement
    Map<String, Object> placementMappingConfig = ConfigUtil.getConfigMapVariant(sdkConfig, "max.interstitialPlacementMapping", isTablet, null);
    Map<String, String> placementMapping = Common.mapSSFromConfig(placementMappingConfig);
    Map<String, Object> defaultFrequency = ConfigUtil.getMap(sdkConfig, "frequency", null);
    boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disabled, "isLoadedIgnoreFrequencyCapping", false);
    boolean isDebug = ConfigUtil.getBoolean(sdkConfig, "debug.all", false);

    // Unlike the rewarded proxy, this one gets no separator, reward config or global-capping flag.
    return new EAMaxManagerProxy(
            "interstitial",
            activityGetter,
            placementMapping,
            defaultFrequency,
            ConfigUtil.shouldSendImpressionData(disabled),
            isLoadedIgnoreFrequencyCapping,
            isDebug,
            gluEventBus);
}

private static String getAdapterClassName(final String context) {
        // Returns null for a network name missing from mAdapterNames.
        return mAdapterNames.get(context);
}
}
