/*
 * Loads the bidstack-cpp-sdk native library once in a static initializer and records whether it
 * loaded; both entry points combine that flag with config checks. initBidStack broadcasts the
 * "bidStack" privacy state and, on success, registers a callback that pushes privacy flags to
 * native code. It also registers an init handler on the AdvertisingImpl that calls the native init
 * with the API key, update rate and sandbox flag. createNativeAdManager reads the placement
 * mapping and tuning options and builds an EABidStackNativeAdManager. destroyBidStack sends
 * teardown to the native handle.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EABidStack {

    /**
     * Written only by the static block; while false, both initBidStack and createNativeAdManager
     * return early.
     */
    static boolean bidStackIsAvailable = false;

    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; otherwise
        // a missing library would make class initialization fail.
        try {
            System.loadLibrary("bidstack-cpp-sdk");
            bidStackIsAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            log("Failed loading library bidstack-cpp-sdk");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both a non-empty "bidStack.apiKey" and no true "bidStack" entry in the disabled map; a
     * present key with bidStack disabled still returns false.
     */
    private static boolean canInitBidstack(Map<String, Object> config) {
        Map<String, Object> sdk = ConfigUtil.configSdk(config);
        final String apiKey = ConfigUtil.getString(sdk, "bidStack.apiKey");
        if (TextUtils.isEmpty(apiKey)) {
            return false;
        }
        Map<String, Object> disabled = GluAdsFactory.configDisabled(config);
        return !ConfigUtil.getBoolean(disabled, "bidStack");
    }

    private static void log(String str) {
        Log.d("GluAds: EABidStack:", str);
    }

    /**
     * Library availability is checked before config. Either failure broadcasts "disabled" and
     * returns the disabled future; success broadcasts "added", registers the init handler and
     * returns a completed future carrying "bidStack".
     */
    public static Future<?> initBidStack(final Callable<Activity> activityGetter, Map<String, Object> config, final CustomSettings customSettings, final boolean isDebug, final PrivacyStatus privacyStatus, final AdvertisingImpl impl) {
        final Activity activity = Common.call(activityGetter);
         if (!bidStackIsAvailable) {
            log("initBidStack failedL: BidStack is not available!");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidStack", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        GluAdsFactory.configDisabled(config);
        final Map<String, Object> sdk = ConfigUtil.configSdk(config);
        final String apiKey = ConfigUtil.getString(sdk, "bidStack.apiKey");
        // Defaults to 5 when "bidStack.updatesPerSecond" is unset.
        final int updatesPerSecond = ConfigUtil.getInteger(sdk, "bidStack.updatesPerSecond", 5);


        // Sends the latest privacy flags to the native handle; it is handed to AdvertisingUtil
        // only on the success path below.
        IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                final boolean gdprApplies = privacyStatus.gdprApplies;
                final boolean hasConsent = privacyStatus.hasConsent;
                final boolean underAgeUser = privacyStatus.underAgeUser;
                final boolean ccpaApplies = privacyStatus.ccpaApplies;
                final boolean ccpaOptOut = privacyStatus.ccpaOptOut;

                GluAdsNativeBridge.setPrivacyStatesBidStack(GluAdsNativeBridge.getNativeData(),
                    privacyStatus.gdprApplies,
                    privacyStatus.hasConsent,
                    privacyStatus.underAgeUser,
                    privacyStatus.ccpaApplies,
                    privacyStatus.ccpaOptOut
                );
            }
        };
        if (!canInitBidstack(config)) {
            log("createNativeAdManager failed: BidStack is disabled or missing apiKey");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidStack", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidStack", "added", privacyStatusUpdater, impl);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Sandbox mode is off unless "bidStack.enableSandBoxMode" is true.
        final boolean sandBoxMode = ConfigUtil.getBoolean(sdk, "bidStack.enableSandBoxMode",false);
        // The native init is not called here but when the AdvertisingImpl invokes the handler
        // registered under "bidStack"; it uses the key, rate and sandbox values captured above.
        impl.setInitHandler("bidStack", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                log("initBidStack: initializing BidStack SDK");
                GluAdsNativeBridge.initBidStackSDK(apiKey, GluAdsNativeBridge.getNativeData(), updatesPerSecond, sandBoxMode);
            }
        });

        return Futures.successful("bidStack");
    }



    /**
     * Returns null in every failure case: library missing, config forbidding it, or any exception
     * from the manager's constructor.
     */
    public static IAdvertising createNativeAdManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean isDebug) {
        if (!bidStackIsAvailable) {
            log("createNativeAdManager failed: BidStack is not available!");
            return null;
        }

        ConfigUtil.configDisabled(config);
        if (!canInitBidstack(config)) {
            log("createNativeAdManager failed: BidStack is disabled or missing apiKey");
            return null;
        }

        Map<String, Object> sdk = ConfigUtil.configSdk(config);
        // Common.mapSSFromConfig turns the "bidStack.nativeAdsPlacementMapping" entry into the
        // String-to-String map that the constructor sends to native code pair by pair.
        final Map<String, String> placementMappingConfig = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(sdk, "bidStack.nativeAdsPlacementMapping", false, null));
        // Defaults: logArgs 0, processor and logic enabled unless their disable flags are true,
        // and meshMaxQuads 10.
        final int logArgs = ConfigUtil.getInteger(sdk, "bidStack.logArgs", 0);
        final boolean enableProcessor = !ConfigUtil.getBoolean(sdk, "bidStack.disableProcessor", false);
        final boolean enableLogic = !ConfigUtil.getBoolean(sdk, "bidStack.disableLogic", false);
        final int meshMaxQuads = ConfigUtil.getInteger(sdk, "bidStack.meshMaxQuads", 10);

        final IAdvertising result;
        try {
            result = new EABidStackNativeAdManager(activityGetter, placementMappingConfig, isDebug, logArgs, meshMaxQuads, enableProcessor, enableLogic);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static void destroyBidStack() {
        log("destroyBidStack");
        // Uses the same native handle as the other bridge calls; EABidStackNativeAdManager.destroy
        // calls this.
        GluAdsNativeBridge.destroyBidStackSDK(GluAdsNativeBridge.getNativeData());
    }

}
