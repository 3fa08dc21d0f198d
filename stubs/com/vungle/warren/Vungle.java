/* Stand-in for Vungle (not served by the registries this project reaches): the consent is logged. */
package com.vungle.warren;

import android.util.Log;

public class Vungle {

    public enum Consent { OPTED_IN, OPTED_OUT }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        Log.d("Vungle", "consent " + status + " (" + consentMessageVersion + ")");
    }
}
