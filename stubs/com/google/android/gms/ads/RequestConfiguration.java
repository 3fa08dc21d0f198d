// Stand-in for Google Mobile Ads' RequestConfiguration, which no reachable registry serves: only the
// builder member the ads plug-in calls when an AdMob request is made.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }
    }
}
