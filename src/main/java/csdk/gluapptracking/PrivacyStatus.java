/*
 * Immutable set of seven privacy flags fixed at construction: GDPR applicability and consent, CCPA
 * applicability and opt-out, under-age, teen, and the targeted-marketing choice.
 */
package csdk.gluapptracking;

/**
 * The user's privacy flags, as the app reports them (bus or custom properties).
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;
    /**
     * The ads module's PrivacyStatus carries only the first five flags; this class adds teen and
     * eaTargetedMarketing, so converting between the two loses or must supply these two.
     */
    public final boolean teen;
    public final boolean eaTargetedMarketing;

    public PrivacyStatus(final boolean gdprApplies, final boolean hasConsent, final boolean ccpaApplies,
                         final boolean ccpaOptOut, final boolean underAgeUser, final boolean teen,
                         final boolean eaTargetedMarketing) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
        this.teen = teen;
        this.eaTargetedMarketing = eaTargetedMarketing;
    }
}
