/*
 * Sets up and tears down the native ad SDK that the config keys as "anzu", reached through
 * GluAdsNativeBridge. createAnzu either broadcasts a "disabled" privacy state and returns the
 * disabled future, or registers a privacy callback with AdvertisingUtil. When that callback is
 * applied, it hands the application context to com.anzu.sdk.Anzu by reflection and calls the
 * native init with the current consent flags. Two static fields are shared across calls: the
 * context last passed to SetContext, and a flag that destroyAnzu checks before calling the native
 * destroy. createNativeAdManager builds an EAAnzuNativeAdManager from the same config.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Creates the Anzu mediation SDK via JNI with params received by GluAds.
 *
 */
public class EAAnzu {
    /**
     * Set to true only inside the privacy callback, after SetContext succeeds or is skipped
     * because the context is unchanged; destroyAnzu reads it, and nothing shown resets it to
     * false.
     */
    private static boolean isAnzuAvailable = false;

    /**
     * Application context last given to SetContext; the reference comparison lets repeated privacy
     * updates skip the reflective call when the context has not changed.
     */
    private static Context currentContext = null;

    private static void log(String str) {
        Log.d("GluAds: EAAnzu: ", str);
    }

    private static void logNoImpl() {
        log("Can't find com.anzu.sdk.Anzu");
    }

    /**
     * Returns the disabled future when the "anzu" disabled flag is true or "anzu.appKey" is null
     * or empty, otherwise a completed future carrying "anzu"; both paths broadcast privacy info
     * first.
     */
    public static Future<?> createAnzu(final Callable<Activity> activityGetter, Map<String, Object> config, final CustomSettings customSettings, final boolean isDebug, final PrivacyStatus privacyStatus, final AdvertisingImpl impl) {
        Map<String, Object> disabled = GluAdsFactory.configDisabled(config);
        final Map<String, Object> sdk = ConfigUtil.configSdk(config);
        final String appKey = ConfigUtil.getString(sdk, "anzu.appKey");
        // Resolved up front because both branches pass the activity to the broadcast, and the
        // callback closes over it.
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "anzu") || TextUtils.isEmpty(appKey)) {
            log("createAnzu failed: disabled or app key is missing");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        } else {
            IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {

                @Override
                public void apply(PrivacyStatus privacyStatus) {
                    try {
                        Context privacyStatusContext = activity.getApplicationContext();
                        if (currentContext != privacyStatusContext) {
                            // Looking the class up by name means a missing com.anzu.sdk.Anzu ends
                            // in the ClassNotFoundException branch, which logs and skips setting
                            // isAnzuAvailable.
                            Class<?> anzuClass = Class.forName("com.anzu.sdk.Anzu");
                            Method anzuMethod = anzuClass.getMethod("SetContext", Context.class);
                            // SetContext is static, so the receiver is null.
                            anzuMethod.invoke(null, privacyStatusContext);
                            // Updated only after invoke returns, so a failed call is tried again
                            // on the next privacy update.
                            currentContext = privacyStatusContext;
                        }

                        isAnzuAvailable = true;
                        String appId = activity.getApplicationContext().getPackageName();
                        log("createAnzu: initializing Anzu SDK with appId: " + appId);
                        // Each privacy update re-runs this init with the GDPR, consent, under-age
                        // and CCPA flags from the callback's argument.
                        GluAdsNativeBridge.initAnzuSDK(
                            appId,
                            appKey,
                            isDebug,
                            privacyStatus.gdprApplies,
                            privacyStatus.hasConsent,
                            privacyStatus.underAgeUser,
                            privacyStatus.ccpaApplies,
                            privacyStatus.ccpaOptOut);
                    } catch (ClassNotFoundException | NoSuchMethodException e) {
                        logNoImpl();
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "added", privacyStatusUpdater, impl);
            return Futures.successful("anzu");
        }
    }

    public static void destroyAnzu() {
        log("destroy");
        if (isAnzuAvailable) {
            GluAdsNativeBridge.destroyAnzuSDK();
        } else {
            logNoImpl();
        }

    }

    /**
     * Checks only the disabled flag, not the app key; disabled gives a DummyAdvertising, while a
     * constructor failure gives null, so callers must handle both.
     */
    public static IAdvertising createNativeAdManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean isDebug) {
        if (ConfigUtil.getBoolean(ConfigUtil.configDisabled(config), "anzu")) {
            log("createNativeAdManager failed: Anzu is disabled");
            return new DummyAdvertising();
        }
        Map<String, Object> sdk = ConfigUtil.configSdk(config);
        // Falls back to a built-in URL scheme when "anzu.urlScheme" is absent.
        final String companyURLScheme = ConfigUtil.getString(sdk, "anzu.urlScheme", "anzu.electronicarts");
        // Either source turns debug on; for example isDebug=false with "debug.anzu"=true gives
        // true.
        final boolean debugMode = isDebug || ConfigUtil.getBoolean(sdk, "debug.anzu", false);
        final IAdvertising result;

        try {
            result = new EAAnzuNativeAdManager(activityGetter, debugMode, companyURLScheme);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

}
