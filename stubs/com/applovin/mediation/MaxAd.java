// Stand-in for the AppLovin MAX SDK, which no reachable registry serves: only the members the ads
// plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getPlacement();

    String getNetworkName();

    String getCreativeId();

    double getRevenue();

    String getRevenuePrecision();
}
