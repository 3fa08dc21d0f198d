/*
 * Connects a native library, identified by a long handle, to the Java ads SDK. The constructor
 * checks the SDK version string and stores the handle, and createGluAds builds the advertising
 * object with an activity getter. setAdvertisingListener then routes SDK callbacks back into
 * native code through the static native methods. destroy() zeroes the handle under the instance
 * lock, and the callbacks and activity getter check it under the same lock, so once destroy has
 * run they make no native calls. The handle is a static field, so getNativeData and every instance
 * see the last value stored.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluads.util.Common;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class GluAdsNativeBridge implements IAdvertisingListener {
    private static long mNativeData;
    private IAdvertising mAdvertising;
    private WeakReference<Activity> mLastActivity;

    public GluAdsNativeBridge(long nativeData, String sdkVersion) {
        // Throws unless the caller passes exactly the version string written in this class, so the
        // Java and native halves must match.
        if (!TextUtils.equals("7.3.0-37391b5", sdkVersion)){
            throw new RuntimeException("Bridge library is mismatched");
        }
        // The activity is fetched through the argument before the handle is stored, and it is held
        // weakly so it can still be collected.
        mLastActivity = new WeakReference<Activity>(getCurrentActivity(nativeData));
        mNativeData = nativeData;
    }
    public void destroy() {
        // Setting the handle to 0 before the native destroy means callbacks waiting on this lock
        // see 0 and skip their native calls; a second destroy does nothing.
        synchronized (this) {
            long data = mNativeData;
            mNativeData = 0;
            if (data != 0) {
                destroy(data);
            }
        }
    }

    public static long getNativeData() {
        return mNativeData;
    }

    public IAdvertising createGluAds(String apiRules, Map<String, Object> apiData) {
        // Asks native code for the current activity on each call and refreshes the cache. After
        // destroy it falls back to the last cached activity, which may already be collected and so
        // null.
        Callable<Activity> activityGetter = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                synchronized (GluAdsNativeBridge.this) {
                    if (mNativeData == 0) {
                        return mLastActivity.get();
                    }
                    Activity ret = getCurrentActivity(mNativeData);
                    mLastActivity = new WeakReference<Activity>(ret);
                    return ret;
                }
            }
        };

        GluAdsFactory factory = new GluAdsFactory();
        // An empty apiRules string is passed on as null.
        mAdvertising = factory.createAdvertising(activityGetter, Common.emptyToNull(apiRules), apiData);

        return mAdvertising;
    }

    public void setAdvertisingListener() {
        // Must follow createGluAds, since it uses the advertising object that call created.
        mAdvertising.setAdvertisingListener(this);
    }

    @Override
    public void onCustomActionReceived(CustomAction customAction) {
        synchronized (this) {
            if (mNativeData != 0) {
                onCustomActionReceived(mNativeData, customAction.action);
            }
        }
    }

    @Override
    public void onPlacementEvent(PlacementEvent event) {
        synchronized (this) {
            if (mNativeData != 0) {
                // Only the error's message crosses to native code, or null when there is no error.
                onPlacementEvent(mNativeData, event.advertisementType, event.placement, event.status,
                         (event.error != null) ? event.error.getMessage() : null, event.extra, event.textureInfo);
            }
        }
    }

    @Override
    public void onRewardReceived(Reward reward) {
        synchronized (this) {
            if (mNativeData != 0) {
                onRewardReceived(mNativeData, reward.identifier, reward.advertisementType, reward.item, reward.amount, reward.placement);
            }
        }
    }

    /**
     * These take the handle and are reached only through the guarded methods above;
     * getCurrentActivity is also used by the constructor and the activity getter.
     */
    private native static void destroy(long nativeData);
    private native static void onCustomActionReceived(long nativeData, String action);
    private native static void onPlacementEvent(long nativeData, String advertisementType, String placement, String status, String error, Map<String, Object> extra, long textureInfo);
    private native static void onRewardReceived(long nativeData, String identifier, String type, String item, int amount, String placement);
    private native static Activity getCurrentActivity(long nativeData);

    // Native Ad related bridged calls
    public native static void initNativeAdImpl(long nativeData, boolean isDebug, String appKey);
    public native static void initBidStackSDK(String bundleId, long nativeData, int requestTimeout, boolean explListenerInThread);
    public native static void destroyBidStackSDK(long nativeData);
    public native static void insertNativeAdMappingBidStack(long nativeData, String adId, String failureFingerPrint);
    public native static void setPrivacyStatesBidStack(long nativeData, boolean coppa, boolean optin, boolean eea, boolean ccpa, boolean kids);
    public native static void initNativeAdImplBidStack(long nativeData, boolean impressionTracking, int minWidth, int minHeight, boolean isDebug, boolean explListenerInThread, int requestTimeout, int downloadTimeout);
    public native static void setListener(long nativeData, IAdvertisingListener listener);
    //AnzuSDK related bridged calls
    public native static void initAnzuSDK(String appId, String gdprData, boolean coppa, boolean calledFromUnity, boolean ifa, boolean crashReporting, boolean advancedEventDetails, boolean userChat);
    public native static void destroyAnzuSDK();
    public native static void pauseAnzu(long nativeData);
    public native static void resumeAnzu(long nativeData);
    public native static void disableCallTracking();
    public native static void showNativeAd(long nativeData, String placement, String adId);
    public native static void loadNativeAd(long nativeData, String placement, String mediation);
    public native static void discardNativeAd(long nativeData, String adId);
}
