/*
 * Maps the IAdvertising interface onto native calls in GluAdsNativeBridge, each passing the handle
 * from getNativeData(). The constructor reflectively calls initNativeAdImpl with that handle, the
 * debug flag and the URL scheme, and rethrows any failure so EAAnzu.createNativeAdManager can
 * return null. load, show, discard, onPause and onResume forward to native code; load and show
 * send the placement with JSON-encoded parameters. setAdvertisingListener wraps the caller's
 * listener so that events coming back are relabelled "nativeAd" and tagged
 * "mediationNetwork"="anzu". The reward, gems, frequency, cross-promotion, session and privacy
 * hooks have empty bodies.
 */
package csdk.gluads;

import android.app.Activity;
import android.util.Log;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Creates the Anzu NativeAdManager via JNI with params received by GluAds.
 *
 */
public class EAAnzuNativeAdManager implements IAdvertising {
    /**
     * Resolved by name in the constructor; if it no longer names the bridge class, construction
     * throws ClassNotFoundException.
     */
    static String bridgeClassName = "csdk.gluads.GluAdsNativeBridge";

    /**
     * Reference to the wrapper handed to native code; replaced on each setAdvertisingListener
     * call.
     */
    private NativeAdListener mListener;

    private final Activity mActivity;
    /**
     * Gates all logging from this instance; set once in the constructor.
     */
    private boolean mDebug;

    private void log(String str) {
        if (mDebug) Log.d("[GluAds][Anzu][EAAnzuNativeAdManager] ", str);
    }


    /**
     * Any exception from the reflective call is printed and rethrown unchanged; a failure inside
     * initNativeAdImpl itself arrives as InvocationTargetException.
     */
    EAAnzuNativeAdManager(final Callable<Activity> activityGetter, boolean debug, String companyURLScheme) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        mActivity = Common.call(activityGetter);
        mDebug = debug;
        log("constructor");

        try {
            Class<?> bridgeClass = Class.forName(bridgeClassName);
            // The parameter types must match exactly (long, boolean, String), or getMethod throws
            // NoSuchMethodException.
            Method bridgeMethod = bridgeClass.getMethod("initNativeAdImpl", long.class, boolean.class, String.class);
            bridgeMethod.invoke(null, GluAdsNativeBridge.getNativeData(), debug, companyURLScheme);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> parameters) {
        return true;
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> parameters) {
        // For the log only, null parameters print as an empty string; the native call below
        // receives JsonUtil.toJson(parameters) in every case.
        log("load: " + placement + " " + (parameters != null ? JsonUtil.toJson(parameters) : ""));
        GluAdsNativeBridge.loadNativeAd(
            GluAdsNativeBridge.getNativeData(),
            placement,
            JsonUtil.toJson(parameters)
            );
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> parameters) {
        // Logs parameters with toString rather than JSON, while the native side still receives the
        // JSON form.
        log("show: " + " " + placement + " " + (parameters != null ? parameters.toString() : ""));
        GluAdsNativeBridge.showNativeAd(
            GluAdsNativeBridge.getNativeData(),
            placement,
            JsonUtil.toJson(parameters)
        );
    }

    @Override
    public void onAdvertisementImpression(String advertisementType, String placement, Map<String, Object> parameters) {
    }

    @Override
    public void onAdvertisementClick(String advertisementType, String placement, Map<String, Object> parameters) {

    }

    @Override
    public void destroy() {
        log("destroy");
        // Delegates to the static EAAnzu teardown, which calls the native destroy only if a
        // privacy callback has completed init.
        EAAnzu.destroyAnzu();
    }

    @Override
    public void onPause() {
        log("onPause");
        // Pause and resume pass only the native handle; they carry no placement.
        GluAdsNativeBridge.pauseAnzu(GluAdsNativeBridge.getNativeData());
    }

    @Override
    public void onResume() {
        log("onResume");
        GluAdsNativeBridge.resumeAnzu(GluAdsNativeBridge.getNativeData());
    }

    @Override
    public void setUserIdentifier(String identifier, Map<String, Object> parameters) {

    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> parameters) {
        log("discard");
        // Only the placement is forwarded; advertisementType and parameters are not passed on.
        GluAdsNativeBridge.discardNativeAd(
            GluAdsNativeBridge.getNativeData(),
            placement
            );
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {

    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        return null;
    }

    @Override
    public void internal_setGemsData(String gemsData, Map<String, Object> parameters) {

    }

    @Override
    public void internal_updateRewardList(Map<String, Object> parameters) {

    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> parameters) {

    }

    @Override
    public void internal_updateCrossPromotion(String source, Map<String, Object> destination, Map<String, Object> parameters) {

    }

    @Override
    public void internal_onNewSession() {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        log("setAdvertisingListener");
        // Each call creates a new wrapper; native code receives the wrapper, never the caller's
        // listener directly.
        mListener = new NativeAdListener(listener);
        GluAdsNativeBridge.setListener(GluAdsNativeBridge.getNativeData(), mListener);
    }

    /**
     * Wrapper that rewrites placement events before passing them to the caller's listener; custom
     * actions and rewards go through unchanged.
     */
    private class NativeAdListener implements IAdvertisingListener {

        private IAdvertisingListener mListener;

        NativeAdListener(IAdvertisingListener listener) {
            mListener = listener;
        }

        @Override
        public void onCustomActionReceived(CustomAction customAction) {
            mListener.onCustomActionReceived(customAction);
        }

        @Override
        public void onPlacementEvent(PlacementEvent placementEvent) {
            // Copies into a fresh map so the incoming event's extra map is not modified; a null
            // extra gives a map holding only the network tag.
            Map<String, Object> temp = Common.createMap();
            if (placementEvent.extra != null) {
                temp.putAll(placementEvent.extra);
            }
            // Put after the copy, so it overrides any "mediationNetwork" value already present in
            // extra.
            temp.put("mediationNetwork", "anzu");

            // Type is forced to "nativeAd" whatever native code reported; placement, status, error
            // and textureInfo pass through as received.
            PlacementEvent newPlacementEvent = new PlacementEvent(
                    "nativeAd",
                    placementEvent.placement,
                    placementEvent.status,
                    placementEvent.error,
                    temp,
                    placementEvent.textureInfo);
            mListener.onPlacementEvent(newPlacementEvent);
        }

        @Override
        public void onRewardReceived(Reward reward) {
            mListener.onRewardReceived(reward);
        }
    }
}
