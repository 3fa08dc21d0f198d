// Stand-in for ironSource Ad Quality, which no reachable registry serves: only the members the ads
// plug-in calls. It accepts its setup, user id and revenue reports and passes nothing on.
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityCustomMediationRevenue {
    private ISAdQualityCustomMediationRevenue() {
    }

    public static class Builder {
        public Builder setMediationNetwork(ISAdQualityMediationNetwork mediationNetwork) {
            return this;
        }

        public Builder setAdType(ISAdQualityAdType adType) {
            return this;
        }

        public Builder setPlacement(String placement) {
            return this;
        }

        public Builder setRevenue(double revenue) {
            return this;
        }

        public ISAdQualityCustomMediationRevenue build() {
            return new ISAdQualityCustomMediationRevenue();
        }
    }
}
