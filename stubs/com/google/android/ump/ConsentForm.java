/*
 * Stand-in for Google's User Messaging Platform (see UserMessagingPlatform): only the form's
 * dismissal listener is used.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form ended normally. */
        void onConsentFormDismissed(FormError formError);
    }
}
