// Stand-in for the BidMachine SDK, which no reachable registry serves: only the members the ads
// plug-in calls. It takes its setup and privacy flags; it never bids or fills.
package io.bidmachine;

import android.content.Context;

public class BidMachine {
    public static void initialize(Context context, String sellerId) {
    }

    public static void setTestMode(boolean testMode) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void setSubjectToGDPR(boolean subjectToGDPR) {
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
    }

    public static void setUSPrivacyString(String usPrivacyString) {
    }

    public static void setCoppa(boolean coppa) {
    }
}
