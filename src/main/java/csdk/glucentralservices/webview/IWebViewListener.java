package csdk.glucentralservices.webview;

public interface IWebViewListener {
    /**
     * The page's end: a status, or a throwable when it failed.
     */
    void onStatusReceived(String status, Throwable throwable);
}
