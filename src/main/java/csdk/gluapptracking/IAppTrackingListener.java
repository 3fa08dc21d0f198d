/*
 * Receives deep-link events from the app-tracking plug-in.
 */
package csdk.gluapptracking;

public interface IAppTrackingListener {
    void onDeepLinkEvent(DeepLinkEvent event);
}
