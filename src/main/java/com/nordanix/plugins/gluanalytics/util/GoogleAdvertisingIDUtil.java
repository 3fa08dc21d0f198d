/*
 * Obtains an advertising identifier and its enabled flag for a context, first through
 * AnalyticsData and, when that gives null or an empty identifier, by binding straight to the
 * advertising identifier service. The fallback binds with BIND_AUTO_CREATE, waits on
 * GoogleAdvertisingServiceConnection's blocking queue for the binder handed over in
 * onServiceConnected, and wraps it with GoogleAdvertisingInfoBinder.create. It then issues two
 * binder transactions (code 1 for the id string, code 2 for the boolean) before unbinding. Service
 * callbacks arrive on the main thread, so the blocking wait can only finish when the caller is on
 * another thread. Every failure on the fallback path ends as null, not an exception.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.AnalyticsData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GoogleAdvertisingIDUtil {

    private static final String ADVERTISING_ID_SERVICE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Provides the user's advertising identifier. When the primary method yields no identifier,
     * the advertising identifier service is queried directly.
     *
     * This method should be called on a background thread, as the backup method blocks
     * until the service is connected.
     *
     * @param context The application context.
     * @return AnalyticsData.AdvertisingIdInfo, or null if identifier is not available.
     */
    public static AnalyticsData.AdvertisingIdInfo getAdvertisingIdInfo(final Context context) {

        AnalyticsData.AdvertisingIdInfo adInfo = AnalyticsData.getAdvertisingIdInfo(context);

        // The fallback runs both when AnalyticsData returns null and when it returns an object
        // whose advertisingId is null or empty; a result with a non-empty id is returned as is.
        if (adInfo == null || isAdvertisingIDEmpty(adInfo)) {

            // Try another method to get google advertising ID if Primary method doesn't work
            adInfo = getAdvertisingIDByBackupMethod(context);
        }

        return adInfo;
    }

    private static boolean isAdvertisingIDEmpty(final AnalyticsData.AdvertisingIdInfo adInfo) {

        // The null check makes this false for a null adInfo, so the caller's own null test is what
        // catches that case.
        return (adInfo != null && TextUtils.isEmpty(adInfo.advertisingId));
    }

    /**
     * Backup method to get google advertising ID
     */
    private static AnalyticsData.AdvertisingIdInfo getAdvertisingIDByBackupMethod(final Context context) {

        // Anything thrown by the query, including an exception from unbindService in its finally
        // block, is swallowed here and becomes null.
        try {
            return queryAdvertisingIDFromService(context);
        }
        catch (Throwable ex) {
            // Ignore exceptions as this backup method is a Silent mode
            return null;
        }
    }

    private static AnalyticsData.AdvertisingIdInfo queryAdvertisingIDFromService(final Context context) {

        final GoogleAdvertisingServiceConnection connection = new GoogleAdvertisingServiceConnection();
        // setPackage makes the intent explicit to a single package, which bindService requires on
        // newer Android releases.
        final Intent localIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
        localIntent.setPackage("com.google.android.gms");

        boolean didBind;

        try {
            // BIND_AUTO_CREATE starts the service if it is not running; a false return means
            // nothing was bound and the connection will never receive a binder.
            didBind = context.bindService(localIntent, connection, Context.BIND_AUTO_CREATE);
        }
        catch (Throwable ex) {
            // Binding may fail on some devices; treat it as not bound
            didBind = false;
        }

        if (didBind) {

            try {
                // getBinder blocks until onServiceConnected queues the binder; create returns null
                // for a null binder, so the next line then throws and the catch turns that into
                // null.
                final GoogleAdvertisingInfo advCommon = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.create(connection.getBinder());
                // Both remote calls finish here, before the finally block unbinds;
                // getEnabled(true) sends true as the preference argument of transaction 2.
                return new AnalyticsData.AdvertisingIdInfo(advCommon.getId(), advCommon.getEnabled(true));
            }
            catch (Throwable ex) {
                // Ignore exceptions as this backup method is a Silent mode
            }
            finally {
                if (didBind) {
                    // Unbinding in finally releases the connection whether the query succeeded,
                    // threw or was interrupted.
                    context.unbindService(connection);
                }
            }

            return null;
        }
        else if (didBind) {
            context.unbindService(connection);
        }

        return null;
    }

    private static class GoogleAdvertisingServiceConnection implements ServiceConnection {

        /**
         * Hands the binder from the callback thread to the thread waiting in getBinder; this queue
         * has no capacity bound, so put does not wait.
         */
        private final BlockingQueue<IBinder> mBinderQueue = new LinkedBlockingQueue<IBinder>();
        /**
         * Set by the first getBinder call so that one connection object serves only one wait.
         */
        boolean mConsumed = false;

        GoogleAdvertisingServiceConnection() {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                // Every connect event queues one binder, but getBinder takes only the first.
                mBinderQueue.put(service);
            }
            catch (Throwable ex) {
            }
        }

        /**
         * A disconnect leaves the queue untouched, so a thread already in getBinder keeps waiting
         * until a binder is queued.
         */
        public void onServiceDisconnected(ComponentName name) {
        }

        IBinder getBinder() throws InterruptedException {
            // A second call on the same connection throws IllegalStateException before it can
            // wait.
            if (mConsumed) {
                throw new IllegalStateException();
            }

            mConsumed = true;
            // take has no timeout: it returns only once onServiceConnected has queued a binder, or
            // throws if the thread is interrupted.
            return mBinderQueue.take();
        }
    }

    /**
     * Mirrors the remote service's interface: getId uses transaction code 1 and getEnabled code 2,
     * each carrying the ADVERTISING_ID_SERVICE_NAME interface token.
     */
    private interface GoogleAdvertisingInfo extends IInterface {

        String getId() throws RemoteException;
        boolean getEnabled(boolean preference) throws RemoteException;

        public static abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {

            public static GoogleAdvertisingInfo create(final IBinder iBinder) {

                if (iBinder == null) {
                    return null;
                }

                // queryLocalInterface returns an object only when a matching implementation lives
                // in this process; for a remote binder it returns null and the proxy below is
                // used.
                final IInterface localInterface = iBinder.queryLocalInterface(ADVERTISING_ID_SERVICE_NAME);

                if (localInterface instanceof GoogleAdvertisingInfo) {
                    return (GoogleAdvertisingInfo) localInterface;
                }

                // Remote service: talk to it through a proxy over the binder
                return new GoogleAdvertisingInfoBinder.GoogleAdvertisingInfoImplementation(iBinder);
            }

            /**
             * Server-side dispatch: unknown codes go to Binder.onTransact, code 1 writes the id
             * string after a no-exception marker, and code 2 reads an int flag and writes the
             * result as 1 or 0.
             */
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

                switch (code) {
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case 1:
                        // enforceInterface throws SecurityException when the incoming token
                        // differs, so callers must write the same descriptor first, as the proxy
                        // does.
                        data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);

                        final String adId = getId();

                        reply.writeNoException();
                        reply.writeString(adId);
                        return true;
                    case 2:
                        data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                        final boolean preference = data.readInt() != 0;
                        final boolean enabled = getEnabled(preference);
                        reply.writeNoException();
                        reply.writeInt(enabled ? 1 : 0);
                }

                return true;
            }

            private static class GoogleAdvertisingInfoImplementation implements GoogleAdvertisingInfo {

                private final IBinder mBinder;

                GoogleAdvertisingInfoImplementation(final IBinder iBinder) {
                    mBinder = iBinder;
                }

                public IBinder asBinder() {
                    return mBinder;
                }

                @Override
                public String getId() throws RemoteException {

                    // Parcels come from a shared pool and are recycled in finally on every
                    // outcome; the write order (token, then arguments) and the read order
                    // (readException, then value) must match the server side.
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                        mBinder.transact(1, data, reply, 0);
                        // readException rethrows an exception that the service wrote into the
                        // reply, so a remote failure surfaces here as an exception.
                        reply.readException();
                        return reply.readString();
                    }
                    finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean getEnabled(final boolean preference) throws RemoteException {

                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();

                    try {

                        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                        // Booleans travel as ints: true is sent as 1 and false as 0, and on the
                        // reply any nonzero int reads as true, e.g. a reply of 2 gives true.
                        data.writeInt(preference ? 1 : 0);
                        mBinder.transact(2, data, reply, 0);
                        reply.readException();

                        final int result = reply.readInt();

                        if (result != 0) {
                            return true;
                        }

                        return false;
                    }
                    finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }
    }
}
