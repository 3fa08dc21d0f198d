// Stand-in for the AppLovin MAX SDK, which no reachable registry serves: only the members the ads
// plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd {
    private final String mAdUnitId;
    private MaxAdListener mListener;

    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        mAdUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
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

    public void showAd(String placement) {
        NoFill.displayFailed(mListener, MaxAdFormat.INTERSTITIAL, mAdUnitId, placement);
    }
}
