package csdk.glucentralservices.consent;

public interface IConsentListener {
    /**
     * The form's end: a status, or a throwable when it failed.
     */
    void onConsentStatusReceived(String status, Throwable throwable);

    void onConsentEventReceived(String event);
}
