/*
 * Wraps Firebase Analytics so that callers can log events and set the personalized-ads property
 * before Firebase is ready. initialize reads the config flags and either checks for an app
 * configured elsewhere or builds one from config values. It then looks up the analytics instance,
 * marks itself initialized and replays the calls queued until then. logEvent and
 * allowPersonalizedAds take a lock-free fast path once initialized; otherwise they recheck under
 * the object's monitor and enqueue a closure. When Firebase is enabled, initialize also requests a
 * messaging token and hands it to the callback.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class GluFirebase {
    private final YLogger mLog = YLogger.create(getClass());
    /**
     * Prefix shared by every Firebase-specific config key read in initialize.
     */
    private static final String FIREBASE_PATH_PREFIX = "csdk.gluAnalytics.firebase.";

    /**
     * Static, so after one instance configures the default app in this process, later instances
     * skip initializeApp; it stays false if configuration threw, so a later instance can try
     * again.
     */
    private static boolean FIRAppHasBeenConfigured = false;
    private Context mContext;
    private IAnalyticsCallback mAnalyticsCallback;
    private boolean mDisableTrackRevenue;
    private boolean mSendRevID;
    private boolean mUnderAgeUser;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mFirebaseInitialized; // Set to true once Firebase has been initialized
    /**
     * Calls made before initialize finishes; guarded by this object's monitor and drained by
     * flushCachedQueue.
     */
    private final Queue<IAction> mQueue;
    private boolean mFirebaseEnabled;

    public GluFirebase(Context context) {
        mContext = context;
        mFirebaseInitialized = false;
        mFirebaseEnabled = false;
        mDisableTrackRevenue = false;
        mUnderAgeUser = false;
        mQueue = new ArrayDeque<IAction>();
    }

    /**
     * Steps run in order: read the flags, set up the app, obtain analytics, mark initialized,
     * replay the queue, then fetch the token. With no keys present, Firebase is enabled, skipInit
     * is true, revenue events are dropped and rev IDs are sent.
     */
    public void initialize(Map<String, Object> config, IAnalyticsCallback callback) {
        mAnalyticsCallback = callback;
        String googleAppID, APIKey, GCMSenderID, projectID;
        String databaseURL, storageBucket;
        mFirebaseEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.firebase", false);
        mLog.i("FirebaseApp", "Enabled", mFirebaseEnabled);
        boolean skipFireBaseInit = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX+"skipInit", true);
        mDisableTrackRevenue = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX+"disableTrackRevenueEvent", true);
        mSendRevID = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX+"sendRevID", true);


        // Only checks and logs whether a default app already exists; FirebaseApp.getInstance
        // throws when none is configured, and that is caught and logged here.
        if(mFirebaseEnabled && skipFireBaseInit) {
            try {
                FirebaseApp firebaseApp = FirebaseApp.getInstance();
                mLog.i("FirebaseApp", "initializeApp", firebaseApp.getName(),"m", "Firebase initialized outside GluAnalytics SDK");
            } catch (Throwable t) {
                mLog.i("FirebaseApp", "Throwable", t.getMessage());
            }
        }

        // Missing config values are passed as null; any exception from building the options or
        // initializing is caught and logged, leaving FIRAppHasBeenConfigured false.
        if(mFirebaseEnabled && !FIRAppHasBeenConfigured && !skipFireBaseInit){
            try{
                FirebaseOptions.Builder options = new FirebaseOptions.Builder();
                googleAppID = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "googleAppID", null);
                options.setApplicationId(googleAppID);
                APIKey = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "APIKey", null);
                options.setApiKey(APIKey);
                databaseURL = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "databaseURL", null);
                options.setDatabaseUrl(databaseURL);
                storageBucket = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "storageBucket", null);
                options.setStorageBucket(storageBucket);
                GCMSenderID = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "GCMSenderID", null);
                options.setGcmSenderId(GCMSenderID);
                projectID = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "projectID", null);
                options.setProjectId(projectID);

                FirebaseApp.initializeApp(mContext, options.build());
                FIRAppHasBeenConfigured = true;
                FirebaseApp firebaseApp =  FirebaseApp.getInstance();
                mLog.i("FirebaseApp", "initializeApp", firebaseApp.getName());
            }catch(Throwable t){
                mLog.i("FirebaseApp", "Throwable", t.getMessage());
            }
        }

    try {
        // If no default app exists, getInstance throws and mFirebaseAnalytics stays null, which
        // turns every internal_ method into a no-op.
        mFirebaseAnalytics = FirebaseApp.getInstance() != null ? FirebaseAnalytics.getInstance(mContext) : null;
    } catch(Throwable t){
        mLog.i("FirebaseApp", "Throwable", t.getMessage());
      }

    // Once this is true, new logEvent and allowPersonalizedAds calls go straight to the internal_
    // methods instead of the queue.
    mFirebaseInitialized = true;
    flushCachedQueue();

        if(mFirebaseEnabled){
            fetchDeviceToken();
        }
    }

    /**
     * Peeks at the head, runs it outside the lock, and polls it only on the next pass, so the lock
     * is never held while an action runs. With queue [A, B]: pass one runs A; pass two removes A
     * and runs B; pass three removes B, finds the queue empty and stops.
     */
    private void flushCachedQueue() {
        boolean isFirst = true;
        while(true) {
            IAction action;
            synchronized (this) {
                if (!isFirst) {
                    mQueue.poll();
                }

                if (mQueue.isEmpty()) {
                    break;
                }

                isFirst = false;
                action = mQueue.peek();
            }

            action.apply();
        }
    }

    /**
     * Copies extra into a Bundle and drops the entry whose key equals the event name; the
     * reference check also lets a null key match a null name. Only String, Long, Double and
     * Boolean values are copied. For example, {"level": 5L, "score": 3} keeps level, while the
     * Integer score and any null value are logged as errors and left out. A null map yields an
     * empty Bundle.
     */
    private Bundle getEventExtrasSkipKey(Map<String, Object> extra, String eventName) {
        Bundle ret = new Bundle();

        if (extra != null) {
            for (Map.Entry<String, Object> kv : extra.entrySet()) {
                String key = kv.getKey();
                if (key == eventName || (key != null && key.equals(eventName))) {
                    continue;
                }

                Object val = kv.getValue();
                if (val instanceof String) {
                    String cAttr = (String)val;
                    ret.putString(key, cAttr);
                }else if (val instanceof Long) {
                    long cAttr = (Long) val;
                    ret.putLong(key, cAttr);
                }else if(val instanceof Double) {
                    double cAttr = (Double) val;
                    ret.putDouble(key, cAttr);
                }else if (val instanceof Boolean) {
                    Boolean cAttr = (Boolean)val;
                    ret.putBoolean(key, cAttr);
                }else {
                    mLog.e("getEventExtrasSkipKey", "Unknonwn value type.");
                }
            }
        }

        return ret;
    }

    /**
     * Double-checked: the flag is tested without the lock, then tested again inside it, because
     * initialize may have finished in between. A queued event uses a clone made by
     * CollectionUtil.shallowClone instead of the caller's map.
     */
    public void logEvent(final String eventName, Map<String, Object> extra) {
        if(mFirebaseInitialized) {
            internal_logEvent(eventName, extra);
        }else {
            synchronized (this) {
                if (!mFirebaseInitialized) {
                    final Map<String, Object> extraClone = CollectionUtil.shallowClone(extra);
                    mQueue.add(new IAction() {
                        @Override
                        public void apply() {
                            internal_logEvent(eventName, extraClone);
                        }
                    });
                    return;
                }
            }
            // Reached when initialization completed while this thread was waiting for the lock.
            internal_logEvent(eventName, extra);
        }
    }

    /**
     * Not queued, so it takes effect at once for later logEvent and internal_SetRevID calls, even
     * before initialize.
     */
    public void updateUnderAgeUserStatus(final boolean underAgeUser){
        mUnderAgeUser = underAgeUser;
    }

    /**
     * Uses the same lock-free check, recheck under the lock and queueing as logEvent.
     */
    public void allowPersonalizedAds(final boolean allowPersonalizedAds) {
        if(mFirebaseInitialized) {
            internal_allowPersonalizedAds(allowPersonalizedAds);
        }else{
            synchronized (this) {
                if (!mFirebaseInitialized) {
                    mQueue.add(new IAction() {
                        @Override
                        public void apply() {
                            internal_allowPersonalizedAds(allowPersonalizedAds);
                        }
                    });
                    return;
                }
            }
            internal_allowPersonalizedAds(allowPersonalizedAds);
        }
    }

    /**
     * Filters run in order: disabled, no analytics instance or under-age user, then trackRevenue
     * while disableTrackRevenueEvent is on (its default is true).
     */
    public void internal_logEvent(String eventName, Map<String, Object> data){
        if(!mFirebaseEnabled) {
            return;
        }

        if (mFirebaseAnalytics == null || mUnderAgeUser) {
            return;
        }

        if(mDisableTrackRevenue && eventName.equals("trackRevenue")){
            return;
        }

        Bundle bundle = getEventExtrasSkipKey(data, eventName);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
    public void internal_allowPersonalizedAds(boolean allowPersonalizedAds){
        if(!mFirebaseEnabled) {
            return;
        }

        if (mFirebaseAnalytics == null) {
            return;
        }

        // The user property is set as the string "true" or "false".
        String persolizedState = allowPersonalizedAds ? "true" : "false";
        mFirebaseAnalytics.setUserProperty("allow_personalized_ads", persolizedState);
        mLog.i("allowPersonalizedAds", "state", persolizedState);
    }

    /**
     * Not queued, so a call made before initialize sees a null analytics instance and does
     * nothing. For under-age users, an empty user id is set instead of revID.
     */
    public void internal_SetRevID(String revID){
        if(!mFirebaseEnabled || !mSendRevID || mFirebaseAnalytics == null) {
            return;
        }

        if(!mUnderAgeUser) {
            mFirebaseAnalytics.setUserId(revID);
            mLog.i("internalsetrevid", "revid", revID);
        }else {
            mFirebaseAnalytics.setUserId("");
        }
    }

    /**
     * Asynchronous: the listener runs later and passes the token to the callback stored by
     * initialize. Exceptions thrown while requesting the token are caught and logged.
     */
    private void fetchDeviceToken() {
        try {
            FirebaseApp firebaseApp = FirebaseApp.getInstance();

            if (firebaseApp != null) {
                FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                mLog.i("FirebaseApp", "Fetching FCM registration token failed", task.getException().getMessage());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            mAnalyticsCallback.setPushToken(token);
                        }
                    });
            }
        }catch (Exception ex) {
            mLog.i("FirebaseApp", "Throwable", ex.getMessage());
        }

    }
}
