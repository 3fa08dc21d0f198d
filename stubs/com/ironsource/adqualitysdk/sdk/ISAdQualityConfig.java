// Stand-in for ironSource Ad Quality, which no reachable registry serves: only the members the ads
// plug-in calls. It accepts its setup, user id and revenue reports and passes nothing on.
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
    private ISAdQualityConfig() {
    }

    public static class Builder {
        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public Builder setLogLevel(ISAdQualityLogLevel logLevel) {
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig();
        }
    }
}
