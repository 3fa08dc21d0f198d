/*
 * Stand-in for ironSource mediation (not served by the registries this project reaches). No ad
 * network is reachable, so no ad ever fills: nothing is available or ready, a rewarded video's
 * availability turns out false after init, an interstitial load fails with "no fill" and a show
 * fails, no placement is known and no impression is paid; each callback is posted to the main
 * looper. What the app sets is written to the device log.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.Map;

public class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static final String TAG = "IronSource";
    private static final int NO_FILL = 509;
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static RewardedVideoListener sRewardedVideoListener;
    private static InterstitialListener sInterstitialListener;
    private static String sAppKey;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user id " + userId);
    }

    public static void setConsent(boolean consent) {
        Log.d(TAG, "consent " + consent);
    }

    public static void setMetaData(String key, String value) {
        Log.d(TAG, "meta data " + key + "=" + value);
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        Log.d(TAG, "rewarded video server parameters " + parameters);
    }

    public static void setDynamicUserId(String userId) {
        Log.d(TAG, "dynamic user id " + userId);
    }

    public static void setAdaptersDebug(boolean enabled) {
        Log.d(TAG, "adapters debug " + enabled);
    }

    public static void clearRewardedVideoServerParameters() {
        Log.d(TAG, "rewarded video server parameters cleared");
    }

    /**
     * The listener is dropped, so no impression data ever arrives, where the SDK would call it for
     * each paid impression.
     */
    public static void addImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
    }

    /** No placement is configured for any app key. */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return null;
    }

    /**
     * Only records the app key and, for rewarded video, posts availability false; the SDK would
     * fetch ads and report true once one loads.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "init " + appKey + " " + Arrays.toString(adUnits));
        sAppKey = appKey;
        if (Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO)) {
            sMain.post(() -> {
                if (sRewardedVideoListener != null) {
                    sRewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
                }
            });
        }
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.d(TAG, "track network state " + track);
    }

    /**
     * Always false, as no ad loads in this stub.
     */
    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void loadInterstitial() {
        sMain.post(() -> {
            if (sInterstitialListener != null) {
                sInterstitialListener.onInterstitialAdLoadFailed(new IronSourceError(NO_FILL, sAppKey == null ? "Not initialized" : "No fill"));
            }
        });
    }

    public static void showRewardedVideo(String placementName) {
        sMain.post(() -> {
            if (sRewardedVideoListener != null) {
                sRewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(NO_FILL, "No ads to show"));
            }
        });
    }

    /**
     * Always posts a show failure, whereas the SDK shows a loaded ad.
     */
    public static void showInterstitial(String placementName) {
        sMain.post(() -> {
            if (sInterstitialListener != null) {
                sInterstitialListener.onInterstitialAdShowFailed(new IronSourceError(NO_FILL, "No ads to show"));
            }
        });
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }
}
