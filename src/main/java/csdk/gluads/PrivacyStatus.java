/*
 * Immutable snapshot of five flags fixed in the constructor: GDPR applicability and consent, CCPA
 * applicability and opt-out, and under-age status.
 */
package csdk.gluads;

/**
 * The user's privacy flags, handed to each ad network's privacy updater.
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;

    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut, boolean underAgeUser) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
    }
}
