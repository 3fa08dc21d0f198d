// Stand-in for the AppLovin MAX SDK, which no reachable registry serves: only the members the ads
// plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

/** What both ad kinds answer: a load finds no fill, a show finds no ad ready. */
class NoFill {
    static void loadFailed(final MaxAdListener listener, final String adUnitId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, error(204, "No fill"));
                }
            }
        });
    }

    static void displayFailed(final MaxAdListener listener, final MaxAdFormat format, final String adUnitId, final String placement) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayFailed(ad(format, adUnitId, placement), error(-24, "Ad not ready"));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static MaxError error(final int code, final String message) {
        return new MaxError() {
            public int getCode() { return code; }
            public String getMessage() { return message; }
            public Object getWaterfall() { return null; }
            @Override
            public String toString() { return "MaxError{code=" + code + ", message=" + message + "}"; }
        };
    }

    private static MaxAd ad(final MaxAdFormat format, final String adUnitId, final String placement) {
        return new MaxAd() {
            public MaxAdFormat getFormat() { return format; }
            public String getAdUnitId() { return adUnitId; }
            public String getPlacement() { return placement; }
            public String getNetworkName() { return null; }
            public String getCreativeId() { return null; }
            public double getRevenue() { return 0; }
            public String getRevenuePrecision() { return null; }
        };
    }
}
