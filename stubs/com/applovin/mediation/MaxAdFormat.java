// Stand-in for the AppLovin MAX SDK, which no reachable registry serves: only the members the ads
// plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.applovin.mediation;

public class MaxAdFormat {
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String mLabel;

    private MaxAdFormat(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
