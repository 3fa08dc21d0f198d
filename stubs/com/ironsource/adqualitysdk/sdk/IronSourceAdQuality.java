// Stand-in for ironSource Ad Quality, which no reachable registry serves: only the members the ads
// plug-in calls. It accepts its setup, user id and revenue reports and passes nothing on.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality sInstance = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return sInstance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
    }

    public void changeUserId(String userId) {
    }

    public void sendCustomMediationRevenue(ISAdQualityCustomMediationRevenue revenue) {
    }
}
