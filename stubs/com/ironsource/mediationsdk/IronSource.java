// Stand-in for the ironSource mediation SDK, which no reachable registry serves: only the members the
// ads plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Map;

/**
 * The mediation SDK: no network ever fills, so nothing becomes ready or available, no placement is
 * known and no impression is paid.
 */
public class IronSource {
    private static volatile InterstitialListener sInterstitialListener;
    private static volatile RewardedVideoListener sRewardedVideoListener;
    private static volatile String sAppKey;

    public static void init(Activity activity, String appKey) {
        sAppKey = appKey;
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setDynamicUserId(String userId) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static boolean isInterstitialPlacementCapped(String placement) {
        return false;
    }

    public static void loadInterstitial() {
        post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener listener = sInterstitialListener;
                if (listener != null) {
                    listener.onInterstitialAdLoadFailed(new IronSourceError(509, sAppKey == null ? "Not initialized" : "No fill"));
                }
            }
        });
    }

    public static void showInterstitial(String placement) {
        post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener listener = sInterstitialListener;
                if (listener != null) {
                    listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
                }
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static boolean isRewardedVideoPlacementCapped(String placement) {
        return false;
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
    }

    public static void clearRewardedVideoServerParameters() {
    }

    /** No placement is configured for the stand-in app key. */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return null;
    }

    public static void showRewardedVideo(String placement) {
        post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener listener = sRewardedVideoListener;
                if (listener != null) {
                    listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
