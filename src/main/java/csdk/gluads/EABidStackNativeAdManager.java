/*
 * Presents the native implementation through IAdvertising. The constructor initialises it through
 * GluAdsNativeBridge with the debug, logArgs, meshMaxQuads, processor and logic options, then
 * inserts each configured placement mapping into the same native handle. setAdvertisingListener
 * wraps the caller's listener so that events reported back are relabelled "nativeAd" and tagged
 * "mediationNetwork"="bidStack". destroy delegates to EABidStack's static teardown. The remaining
 * interface methods have empty bodies or return fixed values.
 */
package csdk.gluads;

import android.app.Activity;
import android.util.DisplayMetrics;

import csdk.gluads.util.Common;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Creates the NativeAdManager via JNI with params received by GluAds.
 *
 */
public class EABidStackNativeAdManager implements IAdvertising {
    /**
     * Reference to the wrapper handed to native code; replaced on each setAdvertisingListener
     * call.
     */
    private NativeAdListener mListener;

    /**
     * Any exception from the init or a mapping insert is printed and rethrown, and
     * EABidStack.createNativeAdManager turns it into a null result.
     */
    EABidStackNativeAdManager(final Callable<Activity> activityGetter, Map<String, String> placementMapping, boolean debug, int logArgs, int meshMaxQuads, boolean enableProcessor, boolean enableLogic) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        try {
            // TODO read the width and height here.
            DisplayMetrics dm = new DisplayMetrics();

            // Runs before the mapping inserts below, which target the same native handle from
            // getNativeData().
            GluAdsNativeBridge.initNativeAdImplBidStack(GluAdsNativeBridge.getNativeData(), debug, logArgs, meshMaxQuads, enableProcessor, enableLogic, dm.widthPixels, dm.heightPixels);

            // Each entry is sent as one key/value call in the map's iteration order; an empty
            // mapping sends nothing.
            for (Map.Entry<String, String> entry : placementMapping.entrySet()) {
                GluAdsNativeBridge.insertNativeAdMappingBidStack(GluAdsNativeBridge.getNativeData(), entry.getKey(), entry.getValue());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> parameters){
        return true;
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> parameters){

    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> parameters){

    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener){
        // Each call creates a new wrapper; native code receives the wrapper, never the caller's
        // listener directly.
        mListener = new NativeAdListener(listener);
        GluAdsNativeBridge.setListener(GluAdsNativeBridge.getNativeData(), mListener);
    }

    @Override
    public void onAdvertisementImpression(String advertisementType, String placement, Map<String, Object> parameters){

    }

    @Override
    public void onAdvertisementClick(String advertisementType, String placement, Map<String, Object> parameters){

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void destroy(){
        // Delegates to the static EABidStack teardown of the shared native handle.
        EABidStack.destroyBidStack();
    }

    @Override
    public void onPause(){

    }

    @Override
    public void onResume(){

    }

    @Override
    public void setUserIdentifier(String identifier, Map<String, Object> parameters){

    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> parameters){

    }

    @Override
    public void setCustomProperties(Map<String, Object> properties){

    }

    @Override
    public Reward getReward(String advertisementType, String placement){
        return null;
    }

    @Override
    public void internal_setGemsData(String gemsData, Map<String, Object> parameters){

    }

    @Override
    public void internal_updateRewardList(Map<String, Object> parameters){

    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> parameters){

    }

    @Override
    public void internal_updateCrossPromotion(String source, Map<String, Object> destination, Map<String, Object> parameters){

    }

    @Override
    public void internal_onNewSession(){

    }

    /**
     * Wrapper that rewrites placement events before passing them to the caller's listener; custom
     * actions and rewards go through unchanged.
     */
    private class NativeAdListener implements IAdvertisingListener{

        private IAdvertisingListener mListener;

        NativeAdListener(IAdvertisingListener listener) {
            mListener = listener;
        }

        @Override
        public void onCustomActionReceived(CustomAction customAction) {
            mListener.onCustomActionReceived(customAction);
        }

        @Override
        public void onPlacementEvent(PlacementEvent placementEvent){
            // Copies into a fresh map so the incoming event's extra map is not modified; a null
            // extra gives a map holding only the network tag.
            Map<String, Object> temp = Common.createMap();
            if (placementEvent.extra != null) {
                temp.putAll(placementEvent.extra);
            }
            // Put after the copy, so it overrides any "mediationNetwork" value already present in
            // extra.
            temp.put("mediationNetwork", "bidStack");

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
        public void onRewardReceived(Reward reward){
            mListener.onRewardReceived(reward);
        }
    }
}
