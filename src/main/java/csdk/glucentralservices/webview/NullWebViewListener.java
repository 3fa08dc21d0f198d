package csdk.glucentralservices.webview;

/**
 * Drops every callback; stands in while no caller listens.
 */
public class NullWebViewListener implements IWebViewListener {
    public static final NullWebViewListener INSTANCE = new NullWebViewListener();

    private NullWebViewListener() {
    }

    @Override
    public void onStatusReceived(String status, Throwable throwable) {
    }
}
