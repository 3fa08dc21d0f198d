// Stand-in for the AppLovin MAX SDK, which no reachable registry serves: only the members the ads
// plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

    private final String mAdUnitId;
    private MaxRewardedAdListener mListener;

    private MaxRewardedAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** One instance per ad unit, as the real SDK keeps. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        MaxRewardedAd ad = sInstances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            sInstances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        mListener = listener;
    }

    /** Revenue is paid only for an ad shown, which never happens here. */
    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
        NoFill.loadFailed(mListener, mAdUnitId);
    }

    public void showAd(String placement, String customData) {
        NoFill.displayFailed(mListener, MaxAdFormat.REWARDED, mAdUnitId, placement);
    }
}
