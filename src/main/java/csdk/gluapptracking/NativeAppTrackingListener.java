/*
 * Forwards deep-link events to a native object identified by a handle and frees that object on
 * destroy. Both methods lock on this and treat a zero handle as released, so the native free runs
 * at most once and events arriving afterwards are dropped.
 */
package csdk.gluapptracking;

public class NativeAppTrackingListener implements IAppTrackingListener {
    public NativeAppTrackingListener(final long nativeData) {
        mNativeData = nativeData;
    }

    public void destroy() {
        synchronized (this) {
            final long nativeData = mNativeData;
            mNativeData = 0;
            if (nativeData != 0) {
                destroy(nativeData);
            }
        }
    }

    @Override
    public void onDeepLinkEvent(final DeepLinkEvent event) {
        synchronized (this) {
            if (mNativeData != 0) {
                onDeepLinkEvent(mNativeData, event);
            }
        }
    }

    private static native void destroy(long nativeData);

    private static native void onDeepLinkEvent(long nativeData, DeepLinkEvent event);

    private long mNativeData;
}
