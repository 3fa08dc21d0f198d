package csdk.glucustomersupport;

/**
 * Receives the results of an IGluCustomerSupport: the engine's NativeBridge or a Unity game object.
 */
public interface IGluCustomerSupportListener {
    void onQueryNotificationCount(NotificationCountEvent event);
}
