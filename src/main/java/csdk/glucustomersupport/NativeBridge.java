/*
 * Connects a native owner to the customer-support SDK. It holds an opaque native pointer, creates
 * the SDK object with itself as listener, and forwards notification-count results back through
 * static native methods. The pointer is read and cleared under the instance lock, so destroy(),
 * activity lookups and callbacks serialize on it.
 */
package csdk.glucustomersupport;

import android.app.Activity;

import csdk.glucustomersupport.util.GluUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class NativeBridge implements IGluCustomerSupportListener {
    //region CONSTRUCTION
    private long mNativeData;
    /**
     * Held weakly so the bridge does not keep the activity alive; refreshed on each activity
     * request while the pointer is non-zero.
     */
    private WeakReference<Activity> mActivity;

    public NativeBridge(long nativeData) {
        mNativeData = nativeData;
        mActivity = new WeakReference<>(getCurrentActivity(mNativeData));
    }
    //endregion

    //region PUBLIC.METHOD
    public void destroy() {
        // The pointer is swapped to zero before the native destroy, so a repeat call returns early
        // and the native destroy runs at most once.
        synchronized (this) {
            long nativeData = mNativeData;
            mNativeData = 0;

            if (nativeData == 0) {
                return;
            }

            destroy(nativeData);
        }
    }

    public IGluCustomerSupport createCustomerSupport(String jsonConfig, Map<String,Object> runtimeConfig)  {
        Callable<Activity> activityGetter = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                // Asks native for the current activity only while not destroyed; afterwards it
                // returns the last activity seen, or null if that activity was collected.
                synchronized (NativeBridge.this) {
                    if (NativeBridge.this.mNativeData != 0) {
                        NativeBridge.this.mActivity = new WeakReference<>(getCurrentActivity(NativeBridge.this.mNativeData));
                    }

                    return mActivity.get();
                }
            }
        };


        IGluCustomerSupport ret = new GluFactory()
                .createCustomerSupport(
                        activityGetter,
                        GluUtil.emptyToNull(jsonConfig),
                        runtimeConfig);

        ret.setListener(this);
        return ret;
    }
    //endregion

    //region EVENT.IGluCustomerSupportListener
    @Override
    public void onQueryNotificationCount(NotificationCountEvent event) {
        synchronized (this) {
            // A null error becomes a null message.
            onQueryNotificationCount(mNativeData, event.count, event.error != null ? event.error.getMessage() : null);
        }
    }
    //endregion

    //region NATIVE.METHOD
    private static native void destroy(long nativeData);
    private static native Activity getCurrentActivity(long nativeData);
    private static native void onQueryNotificationCount(long nativeData, long notificationCount, String errorMessage);
    //endregion
}
