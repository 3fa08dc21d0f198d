package csdk.glucentralservices.consent;

/**
 * Drops every callback; stands in while no caller listens.
 */
public class NullConsentListener implements IConsentListener {
    public static final NullConsentListener INSTANCE = new NullConsentListener();

    private NullConsentListener() {
    }

    @Override
    public void onConsentStatusReceived(String status, Throwable throwable) {
    }

    @Override
    public void onConsentEventReceived(String event) {
    }
}
