/*
 * Wires the ironSource mediation SDK into the ad framework. createIronSource reads the disabled
 * and sdk config maps and returns a disabled future on any early exit. Otherwise it registers a
 * privacy updater that applies consent metadata and, the first time it is applied, initializes
 * IronSource and AdQuality. The static fields are shared state set by that call and read later:
 * both manager factories pass mAdQualityEnabled on, adapterDisabled reads mDisabledAdapters, and
 * onAdMobLoadRequest and setAdQualityUserID use values set inside the updater, so createIronSource
 * must run first.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.RequestConfiguration;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import csdk.gluads.Consts;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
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
import java.util.concurrent.atomic.AtomicBoolean;

public class EAIronSource {
    private static final YLogger log = YLoggerFactory.getLogger(EAIronSource.class);

    /**
     * Stays empty until the updater runs with debug or Google test ads on; onAdMobLoadRequest
     * skips the test device setting while it is empty.
     */
    private static String mAdMobTestDeviceID = "";
    /**
     * Maps config network keys to ironSource adapter class names; only six networks have entries,
     * so any other key resolves to null.
     */
    private static Map<String,String> mAdapterNames = new HashMap<>();
    /**
     * Created afresh on each createIronSource call and null before the first one, so
     * adapterDisabled needs that call to have run.
     */
    private static Set<String> mDisabledAdapters;
    /**
     * Set from the disabled-config key ironSourceAdQuality in createIronSource and read by both
     * manager factories, which see the value from the latest call or the initial true.
     */
    private static boolean mAdQualityEnabled = true;
    /**
     * Becomes true only after AdQuality initialize has been called; setAdQualityUserID does
     * nothing until then.
     */
    private static boolean mAdQualityIsReady = false;

    static {
        //AdNameを取得できるようにする
        mAdapterNames.put("appLovin", "com.ironsource.adapters.applovin.ISAppLovinAdapter");
        mAdapterNames.put("facebookAudienceNetwork", "com.ironsource.adapters.facebook.ISFacebookAdapter");
        mAdapterNames.put("adMob", "com.ironsource.adapters.admob.ISAdMobAdapter");
        mAdapterNames.put("tapjoy", "com.ironsource.adapters.tapjoy.ISTapjoyAdapter");
        mAdapterNames.put("unityAds", "com.ironsource.adapters.unityads.ISUnityAdsAdapter");
        mAdapterNames.put("vungle", "com.ironsource.adapters.vungle.ISVungleAdapter");
    }

    /**
     * There are three early exits, each broadcasting a disabled privacy state and returning a
     * disabled future: ironSource switched off in config, the API check failing, and a missing app
     * key. Otherwise the method only registers privacy updaters and returns a successful future at
     * once. The SDK is initialized later, the first time the ironSource updater is applied.
     */
    public static Future<?> createIronSource(final Callable<Activity> activityGetter,
                                             Map<String, Object> config,
                                             final boolean isDebug,
                                             final PrivacyStatus privacyStatus,
                                             final AdvertisingImpl impl,
                                             boolean isMediationNetwork) {
        // Reset before any early return, so a disabled run leaves an empty set rather than the
        // previous run's entries.
        mDisabledAdapters = new HashSet<>();

        Map<String, Object> advertisingConfig = ConfigUtil.configDisabled(config);
        final Activity activity = Common.call(activityGetter);
        final boolean isIronSourceDisabled = ConfigUtil.getBoolean(advertisingConfig, "ironSource");
        if (isIronSourceDisabled) {//ironSourceがsdk-configで無効化されたら初期化しない
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        if(AdvertisingUtil.isAPIEnabled() == false) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);

            // When acting as the mediation network, every entry of SDK_ARRAY_AD_NETWORKS is
            // reported disabled; otherwise only ironSource is.
            if (isMediationNetwork) {
                for(String network : Consts.SDK_ARRAY_AD_NETWORKS) {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, network, "disabled", null, impl);
                }
            } else {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, impl);
            }
            return GluAdsFactory.disabledFuture();
        }

        // Marked started only after the config and API checks pass, before the app key is checked.
        impl.updatePrivacyStage("ironSource", "started");

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        final String appKey = ConfigUtil.getString(sdkConfig, "ironSource.appKey");
        if (TextUtils.isEmpty(appKey)) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        // A true value under ironSourceAdQuality in the disabled config turns AdQuality off for
        // the updater and for both manager factories.
        mAdQualityEnabled = !ConfigUtil.getBoolean(advertisingConfig, "ironSourceAdQuality");

        final boolean googleTestAds = ConfigUtil.getBoolean(sdkConfig, "ironSource.enableGoogleTestAds", false);
        final String TAG = "ironSource";

        // Guards the one-time setup: if the updater is applied again, metadata is rewritten but
        // IronSource.init and AdQuality setup are skipped within this createIronSource call.
        final AtomicBoolean iSInitialized = new AtomicBoolean(false);
        // Applied with a privacy status; it writes all consent metadata before the init call, and
        // writes it again on each later application.
        IAction1<PrivacyStatus> updater = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                if (isDebug) {
                    IntegrationHelper.validateIntegration(activity);
                    IronSource.setAdaptersDebug(true);
                }

                // These under-age keys are written on every application as the string true or
                // false, rather than only for under-age users.
                IronSource.setMetaData("AdMob_TFCD", privacyStatus.underAgeUser ? "true" : "false" );
                IronSource.setMetaData("AdMob_TFUA", privacyStatus.underAgeUser ? "true" : "false" );
                IronSource.setMetaData("AppLovin_AgeRestrictedUser", privacyStatus.underAgeUser ? "true" : "false" );
                // Unlike the keys above, the DT keys are written only when the user is under age.
                if (privacyStatus.underAgeUser) {
                    IronSource.setMetaData("DT_IsChild", "true");
                    IronSource.setMetaData("DT_COPPA", "true");
                }

                // Consent and do_not_sell are passed only when the matching regulation applies;
                // otherwise no call is made for them.
                if( privacyStatus.gdprApplies ) {
                    IronSource.setConsent(privacyStatus.hasConsent);
                }

                if( privacyStatus.ccpaApplies ) {
                    IronSource.setMetaData("do_not_sell", Boolean.toString(privacyStatus.ccpaOptOut));
                }
                IronSource.setMetaData("is_deviceid_optout", Boolean.toString(privacyStatus.underAgeUser));
                IronSource.setMetaData("is_child_directed", Boolean.toString(privacyStatus.underAgeUser));

                // On CCPA opt-out, Audience Network gets limited data use with country and state
                // 0; otherwise it gets an empty option list.
                if( privacyStatus.ccpaOptOut ) {
                    AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
                }
                else {
                    AdSettings.setDataProcessingOptions(new String[]{});
                }

                IronSource.setMetaData("META_Mixed_Audience", privacyStatus.underAgeUser ? "true" : "false" );

                IronSource.setMetaData("Mintegral_COPPA", privacyStatus.underAgeUser ? "true" : "false" );

                IronSource.setMetaData("tapjoy_coppa", privacyStatus.underAgeUser ? "true" : "false" );

                IronSource.setMetaData("Tapjoy_optOutAdvertisingID", privacyStatus.underAgeUser ? "true" : "false" );

                IronSource.setMetaData("UnityAds_coppa", privacyStatus.underAgeUser ? "true" : "false" );

                IronSource.setMetaData("Vungle_coppa", privacyStatus.underAgeUser ? "true" : "false" );

                if (iSInitialized.get() == false) {

                    iSInitialized.set(true);
                    IronSource.init(activity, appKey);

                    if(!mAdQualityEnabled) {
                        YLoggers.sdkConfiguration(log, "ironSourceAdQuality", "l", "gluAds", "enabled", false);
                    } else {
                        // Init AdQuality
                        ISAdQualityConfig.Builder adQualityConfigBuilder = new ISAdQualityConfig.Builder();
                        if (isDebug) {
                            adQualityConfigBuilder.setTestMode(true);
                            adQualityConfigBuilder.setLogLevel(ISAdQualityLogLevel.DEBUG);
                        }
                        // AdQuality uses the same app key as mediation; debug builds switch it to
                        // test mode with debug logging.
                        IronSourceAdQuality.getInstance().initialize(activity, appKey, adQualityConfigBuilder.build());
                        mAdQualityIsReady = true;
                    }

                    log.d("SDK.VERSION", TAG, IronSourceUtils.getSDKVersion(), "m", "onSdkInitialized");
                }

                // Fetched on each application while debug or test ads are on, for
                // onAdMobLoadRequest to use.
                if (isDebug || googleTestAds) {
                    mAdMobTestDeviceID = Common.getAdMobTestDeviceID(activity);
                }
            }
        };

        // A no-op updater for every network other than ironSource, so only the ironSource entry
        // drives initialization.
        IAction1<PrivacyStatus> defaultUpdater = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
            }
        };

        // ironSourceを有効化することによりironSourceの全てのアダプターも有効化される想定なので
        // ironSourceのみを初期化し、disabledリストにあるすべてのアダプターを無効化する
        for(String adnw : Consts.SDK_ARRAY_AD_NETWORKS) {
            // adapterが無効化リストに入っている場合はironSourceのdisabledAdNetworksを無効化
            if (ConfigUtil.getBoolean(advertisingConfig, adnw)) {
                // getAdapterClassName returns null for networks missing from mAdapterNames, so
                // such a disabled network adds null to the set.
                mDisabledAdapters.add(getAdapterClassName(adnw));
            }
            // Each network is broadcast as added whether or not it is disabled; disabling only
            // affects adapterDisabled lookups.
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(
                    activity,
                    adnw,
                    "added",
                    TextUtils.equals(adnw, "ironSource") ? updater: defaultUpdater,
                    impl);
        }
        log.d("SDK.VERSION", TAG, IronSourceUtils.getSDKVersion(), "m", "Initialization delayed");
        YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true);
        return Futures.successful("ironSource");
    }

    /**
     * Returns a DummyAdvertising when ironSource is disabled. Otherwise it builds the rewarded
     * manager from the placement mapping, the shared frequency map, a reward separator that
     * defaults to a comma, the reward map and the capping flags.
     */
    public static IAdvertising createIronSourceRewardedInterstitialManager(final Callable<Activity> activityGetter,
                                                                           Map<String, Object> config,
                                                                           boolean isTablet) {
        Map<String, Object> advertisingConfig = ConfigUtil.configDisabled(config);
        final boolean isIronSourceDisabled = ConfigUtil.getBoolean(advertisingConfig, "ironSource");
        if (isIronSourceDisabled) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        // isTablet selects the variant of the mapping, and the result is flattened to string pairs
        // for placement lookup.
        Map<String, Object> placementConfig = ConfigUtil.getConfigMapVariant(sdkConfig, "ironSource.rewardedInterstitialPlacementMapping", isTablet, null);
        Map<String, String> placements = Common.mapSSFromConfig(placementConfig);

        Map<String, Object> defaultFrequency = ConfigUtil.getMap(sdkConfig, "frequency", null);
        final String rewardSeparator = ConfigUtil.getString(sdkConfig, "ironSource.placementRewardSeparator", ",");

        Map<String, Object> rewards = ConfigUtil.getMap(sdkConfig, "ironSource.rewards");
        boolean mIsLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(advertisingConfig,"isLoadedIgnoreFrequencyCapping", false);
        boolean shouldIgnoreGlobalFreqCapping = ConfigUtil.getBoolean(advertisingConfig, "globalFrequencyCapping", false);
        return new EAIronSourceRVManager(activityGetter,
            placements, defaultFrequency, rewardSeparator, rewards, ConfigUtil.shouldSendImpressionData(advertisingConfig), mIsLoadedIgnoreFrequencyCapping, shouldIgnoreGlobalFreqCapping, mAdQualityEnabled);
    }

    /**
     * Follows the rewarded factory with the same disabled check and placement mapping, but without
     * reward settings or the global capping flag.
     */
    public static IAdvertising createIronSourceInterstitialManager(final Callable<Activity> activityGetter,
                                                                   Map<String, Object> config,
                                                                   boolean isTablet) {
        Map<String, Object> advertisingConfig = ConfigUtil.configDisabled(config);
        final boolean isIronSourceDisabled = ConfigUtil.getBoolean(advertisingConfig, "ironSource");
        if (isIronSourceDisabled){
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        Map<String, Object> placementConfig = ConfigUtil.getConfigMapVariant(
                sdkConfig,
                "ironSource.interstitialPlacementMapping",
                isTablet,
                null);
        Map<String, String> placements = Common.mapSSFromConfig(placementConfig);
        Map<String, Object> frequency = ConfigUtil.getMap(sdkConfig,"frequency",null);

        boolean isIgnoredFrequencyCap = ConfigUtil.getBoolean(advertisingConfig,"isLoadedIgnoreFrequencyCapping", false);

        return new EAIronSourceInterstitialManager(activityGetter, placements, frequency, ConfigUtil.shouldSendImpressionData(advertisingConfig), isIgnoredFrequencyCap, mAdQualityEnabled);
    }

    /**
     * Adds the AdMob test device ID only when one was captured; the builder is returned either way
     * so the caller can keep chaining.
     */
    public static RequestConfiguration.Builder onAdMobLoadRequest(RequestConfiguration.Builder builder) {
        if (!TextUtils.isEmpty(mAdMobTestDeviceID)) {
            builder.setTestDeviceIds(Arrays.asList(mAdMobTestDeviceID));
        }
        return builder;
    }

    /**
     * Takes an adapter class name, matching the values of mAdapterNames, not the network key.
     */
    public static boolean adapterDisabled(String adapterName) {
        return mDisabledAdapters.contains(adapterName);
    }

    private static String getAdapterClassName(String adnwName) {
        return mAdapterNames.get(adnwName);
    }

    // 引数：ユーザーIDの文字列
    public static void setAdQualityUserID(final String userID) {
        // Requires AdQuality to be both enabled and initialized, and the ID to be non-empty;
        // otherwise the call is silently dropped.
        if (mAdQualityIsReady && mAdQualityEnabled && userID != null && userID.length() > 0) {
            IronSourceAdQuality.getInstance().changeUserId(userID);
            log.d("AdQuality setUserID", "ironSource", userID);
        }
    }
}
