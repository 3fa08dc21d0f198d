/*
 * Collects app analytics on an Android Handler: public methods build a JSON event or a small
 * holder object on the caller's thread and post it as a Message, and handleMessage finishes it on
 * the looper thread and writes it to one of three record streams (analytics, player/device
 * property, identity). A session start first fetches the App Set ID, then derives a device
 * identifier and a revenue identifier, caches both in SharedPreferences under HMAC checksums, logs
 * install, device and start events, and starts a 30-second heartbeat and a one-minute session-ID
 * poll. HTTPS calls for the session ID and geolocation run on a two-thread executor and report
 * back by posting a message or setting an atomic field. Usage-sharing and internal-targeted-ads
 * flags are cached in preferences and gate or tag later events. The callback that most message
 * cases call into is assigned in init, so init comes before other use.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.network.GluTLS12SocketFactory;
import com.nordanix.plugins.gluanalytics.network.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import com.nordanix.plugins.gluanalytics.util.GoogleAdvertisingIDUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Every method prefixed unsync_ is reached only from handleMessage or from a Runnable posted to
 * this handler, so those methods run one at a time on the looper thread and share the mutable
 * fields without locks.
 */
public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter {
    /**
     * Used both as a SharedPreferences key for the cached flag and as a key in the maps passed to
     * setCustomProperties and returned by getCustomProperties.
     */
    public static final String KEY_USAGE_SHARING = "usageSharing";
    public static final String KEY_INTERNAL_TARGETED_ADS = "internalTargetedAds";

    private final YLogger mLog = YLogger.create(getClass());

    /**
     * Delay between MESSAGE_SESSION_ID polls; each poll re-fetches the session ID from the server
     * and reschedules itself.
     */
    private static final long SESSION_ID_PERIOD_MS = DateUtils.MINUTE_IN_MILLIS;
    /**
     * Delay between "pgr" heartbeat events; each heartbeat also flushes both record streams.
     */
    private static final long HEARTBEAT_PERIOD_MS = DateUtils.SECOND_IN_MILLIS * 30;

    /**
     * SharedPreferences keys for persisted state; the revid and device ID entries each have a
     * checksum entry written beside them.
     */
    private static final String SPKEY_APP_INSTALLED = "appinstalled";
    private static final String SPKEY_SESSION_ID = "sessionID";
    private static final String SPKEY_REVID = "revid";
    private static final String SPKEY_REVID_SYNCED = "revidSynced";
    private static final String SPKEY_REVID_CHECKSUM = "revidChecksum";
    private static final String SPKEY_SESSION_COUNT = "sessionCount";
    private static final String SPKEY_DEVICE_ID = "analyticsDeviceIdentifier";
    private static final String SPKEY_DEVICE_ID_CHECKSUM = "analyticsDeviceIdentifierCheck";
    private static final String SPKEY_LAST_LAUNCH_TIMESTAMP = "lastLaunchTimestamp";

    /**
     * HMAC key used when computing and verifying the checksums stored next to the device ID and
     * the revid.
     */
    private static final String PWD_CRYPTO_CHECKSUM = "appinstalled";

    /**
     * Message codes dispatched by handleMessage; only their distinctness matters, and an
     * unrecognised code is logged as an error.
     */
    private static final int MESSAGE_START_SESSION = 10;
    private static final int MESSAGE_STOP_SESSION = 20;
    private static final int MESSAGE_LOG_EVT_EVENT = 30;
    private static final int MESSAGE_LOG_MTU_EVENT = 40;
    private static final int MESSAGE_LOG_MTU_EVENT_TO_PENGUIN = 50;
    private static final int MESSAGE_HEARTBEAT = 60;
    private static final int MESSAGE_PPS_UPDATE_VALUE = 80;
    private static final int MESSAGE_GLUID_ADD_IDENTITY = 90;
    private static final int MESSAGE_SET_REVID = 100;
    private static final int MESSAGE_DESTROY = 110;
    private static final int MESSAGE_SET_USER_ID = 130;
    private static final int MESSAGE_LOG_CPU_EVENT = 140;
    private static final int MESSAGE_SESSION_ID = 160;
    private static final int MESSAGE_SET_SESSION_ID = 170;
    private static final int MESSAGE_PERFORMANCE_EVENT = 180;
    private static final int MESSAGE_START_SESSION_REAL = 200;
    private static final int MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER = 190;
    private static final int MESSAGE_LOG_EVT_PINPOINT = 210;

    // message args
    private static final int ARG1_APP_START = 10;
    /**
     * Sent as arg1 of MESSAGE_START_SESSION; only ARG1_APP_START runs identifier setup, install
     * and device events and the onInit callback, while a resume runs just the session-start part.
     */
    private static final int ARG1_APP_RESUME = 20;

    /**
     * Written under the "i" key of each event: client-logged custom events are tagged SDK_CUSTOM,
     * everything the SDK logs itself SDK_STANDARD.
     */
    private static final String LOG_EVENT_SOURCE_CLIENT = "SDK_CUSTOM";
    private static final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";

    private final Context mApplicationContext;
    private GluAnalyticsPinpoint mPinpointImpl;

    /**
     * Base URL for the geo lookup; user, device and game parameters are appended as query
     * parameters before each request.
     */
    private final URL mGeoLookUpUrl;
    /**
     * Atomic because it is read by the public getters from any thread and by the cache service
     * push, while the looper thread sets it at app start.
     */
    private final AtomicReference<String> mDeviceId;
    /**
     * Starts as an unsynced holder with a null id rather than null itself, so MESSAGE_SET_REVID
     * can read oldID.id without a null check.
     */
    private final AtomicReference<RevIDInfo> mRevID;
    private final AtomicReference<String> mSessionID;
    /**
     * Maps an event type to a flattened key/value array that beginJsonEvent appends to every event
     * of that type; types with no entry get no extra fields.
     */
    private final Map<String, String[]> mExtraFields;
    /**
     * Device description fields built once from runtime config and copied into the "cpu" event
     * logged at app start.
     */
    private final Map<String, Object> mPartialCpuData;
    private final SharedPreferences mSharedPrefs;

    private final IRecordStream mAnalyticsRecordStream;
    private final String mAnalyticsStreamName;

    private final IRecordStream mPPSRecordStream;
    private final String mPPSStreamName;
    private final String mPPSAppName;

    private final IRecordStream mGluIDRecordStream;
    private final String mGluIDStreamName;

    private final String mAppName;
    private final String mEnvironment;
    private final boolean mRevIDEnabled;
    /**
     * Current player ID; replaced on the looper thread by MESSAGE_SET_USER_ID and used as the
     * default "uid" of finished events.
     */
    private String mut_userId;
    /**
     * True from a stop until the next real session start; while true, each custom event is flushed
     * at once because the heartbeat that normally flushes has been cancelled.
     */
    private final AtomicBoolean mSessionStopCalled;

    /**
     * Host part of the session-ID URL built by buildSessionIDURL.
     */
    private final String mSessionIDBaseAddress;

    /**
     * Set from the App Set ID task before each real session start; null when that task fails.
     */
    private String mAppSetId;
    private IAnalyticsCallback mCallback;

    private String mGoogleAdvertisingId;

    private String mAndroidId;

    /**
     * Null until advertising info is read at app start; null means unknown and changes how the
     * opt-out flag is derived.
     */
    private Boolean mAdTrackingLimited;

    /**
     * Two worker threads for the session-ID and geolocation HTTPS requests, so neither blocks the
     * looper.
     */
    private ExecutorService mExecutor;
    /**
     * Highest stored session count at which a replaced unsynced revid is still reported as an
     * ORPHAN_REVID event.
     */
    private long mSessionLimitOrphanEvent;
    private final Map<String, Object> mRuntimeConfig;
    private final String mUnityVersion;

    private NetworkReachability mNetworkReachability;

    private final AtomicReference<GeoLocation> mGeoLocation;
    private IPerformance mPerformance;
    private CacheService mCacheService;
    private final boolean mTomographyEnabled;
    private final boolean mSendPenguinMTU;
    private final boolean mOneWayHashUID;
    private final boolean mSendGeoEvent;
    /**
     * Event names that logEvent still records while usage sharing is off.
     */
    private List<Object> mCriticalEventList;
    /**
     * Default to true when nothing is cached; setCustomProperties updates both the field and the
     * cached preference.
     */
    private boolean mUsageSharing;
    private boolean mInternalTargetedAds;
    private boolean mAmazonLimitAdTracking;
    private boolean mIsAmazonDevice;
    private String mAmazonAdvertisingId;
    /**
     * True between a real session start and a stop; session IDs returned by the server are applied
     * only while it is true.
     */
    private boolean mut_appForeground;
    /**
     * Once set there is no path back to false: setCustomProperties then ignores targeted-ads
     * changes and getCustomProperties reports them as off.
     */
    private boolean mShortcircuitEATargetedMarketing;

    /**
     * Stores configuration and collaborators, prebuilds the per-type extra fields and cpu data,
     * and restores cached privacy flags and device ID; no event is logged and no network call is
     * made until init posts the first session start.
     */
    public GluAnalytics(
        final Context applicationContext,
        final Looper looper,
        final String appName,
        final String environment,
        final String marketplace,
        final Map<String, Object> runtimeConfig,
        final URL geoLookUpUrl,
        final String sessionIDBaseAddress,
        final SharedPreferences sharedPrefs,
        final IRecordStream analyticsRecordStream,
        final String analyticsStreamName,
        final IRecordStream ppsRecordStream,
        final String ppsStreamName,
        final String ppsApplicationName,
        final String ppsMarketplace,
        final String ppsEnvironment,
        final IRecordStream gluIDRecordStream,
        final String gluIDStreamName,
        final IPerformance performance,
        final long sessionLimitOrphanEvent,
        final boolean revIDEnabled,
        final boolean linkPPSWithUID,
        final boolean tomographyEnabled,
        final boolean sendPenguinMTU,
        final List<Object> criticalEventList,
        final CacheService cacheService,
        final boolean oneWayHashUID,
        final boolean sendGeoEvent
    ) {
        // The looper passed in decides which thread runs handleMessage and therefore every unsync_
        // method.
        super(looper);

        // Keeps the application-wide context rather than whatever context object was passed, since
        // it is held for the life of this instance.
        mApplicationContext = applicationContext.getApplicationContext();
        mGeoLookUpUrl = geoLookUpUrl;
        mDeviceId = new AtomicReference<>();
        mRevID = new AtomicReference<>(new RevIDInfo(null, false));
        mSessionID = new AtomicReference<>();
        mExtraFields = buildExtraFields(appName, environment, marketplace, ppsMarketplace, ppsEnvironment, runtimeConfig);
        mPartialCpuData = buildPartialCpuData(runtimeConfig);
        mSharedPrefs = sharedPrefs;
        mAnalyticsRecordStream = analyticsRecordStream;
        mAnalyticsStreamName = analyticsStreamName;
        mAppName = appName;
        mEnvironment = environment;
        mRevIDEnabled = revIDEnabled;
        // The initial player ID is taken from runtime config only when linkPPSWithUID is set;
        // otherwise it stays null until setUserIdentifier.
        mut_userId = linkPPSWithUID ? ConfigUtil.getString(runtimeConfig, "userIdentifier") : null;

        mSessionStopCalled = new AtomicBoolean(false);

        mExecutor = Executors.newFixedThreadPool(2);

        mPPSRecordStream = ppsRecordStream;
        mPPSStreamName = ppsStreamName;
        mPPSAppName = ppsApplicationName;

        mGluIDRecordStream = gluIDRecordStream;
        mGluIDStreamName = gluIDStreamName;

        mSessionIDBaseAddress = sessionIDBaseAddress;

        mSessionLimitOrphanEvent = sessionLimitOrphanEvent;

        // A shallow copy, so later top-level changes to the caller's map do not reach the
        // segmentation values logged from it.
        mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
        mUnityVersion = ConfigUtil.getString(runtimeConfig, "unityVer", null);

        mNetworkReachability = new NetworkReachability(mApplicationContext);

        mGeoLocation = new AtomicReference<>(null);
        mPerformance = performance;
        if (performance != null) {
            // Gives the performance component a back-reference so it can report through this
            // instance.
            performance.internal_SetAnalytics(this);
        }
        mCacheService = cacheService;
        mTomographyEnabled = tomographyEnabled;
        mSendPenguinMTU = sendPenguinMTU;
        mOneWayHashUID = oneWayHashUID;
        mSendGeoEvent = sendGeoEvent;
        mCriticalEventList = criticalEventList;

        // privacy settings cached from previous runs
        mUsageSharing = mSharedPrefs.getBoolean(KEY_USAGE_SHARING, true);
        mInternalTargetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);
        // Short-circuiting always starts off for a new instance; it is not persisted.
        mShortcircuitEATargetedMarketing = false;


        // Reads the stored ID without its checksum so the getters have a value before the first
        // session start; getDeviceId later rechecks it against the checksum and may replace it.
        final String deviceId = mSharedPrefs.getString(SPKEY_DEVICE_ID, null);
        if (!isEmptyDeviceId(deviceId)) {
            mDeviceId.set(deviceId);
        }
    }

    /**
     * Pinpoint support is optional; the instance created here is released again in destroy.
     */
    public void enablePinpoint(GluEventBus eventBus) {
        mPinpointImpl = new GluAnalyticsPinpoint(eventBus, this);
    }

    /**
     * Posting at the front of the queue makes the app-start session begin before any event
     * messages already queued by the caller.
     */
    @Override
    public void init(final IAnalyticsCallback callback) {
        mLog.i("GLUANALYTICS.INIT");
        mCallback = callback;
        // everything done asynchronously so that it can run in the proper thread
        sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START, 0));
    }

    /**
     * The destroy message is queued behind pending messages so they are still handled, while the
     * performance, cache and pinpoint components are torn down immediately on the calling thread.
     */
    @Override
    public void destroy() {
        mLog.i("GLUANALYTICS.DESTROY");

        sendMessage(obtainMessage(MESSAGE_DESTROY));

        // performance analytics too
        if (mPerformance != null) {
             mPerformance.destroy();
        }

        // cache service too
        if (mCacheService != null) {
            mCacheService.destroy();
            mCacheService = null;
        }

        // pinpoint
        if (mPinpointImpl != null) {
            mPinpointImpl.destroy();
            mPinpointImpl = null;
        }
    }

    /**
     * Uses ARG1_APP_RESUME so the resumed session logs SESSION_START and restarts the timers
     * without recomputing identifiers.
     */
    @Override
    public void onResume() {
        mLog.i("LIFECYCLE.RESUME");
        // everything done asynchronously so that it can run in the proper thread
        sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME, 0));

        // performance analytics too
        if (mPerformance != null) {
            mPerformance.onResume();
        }
    }

    /**
     * The stop message logs SESSION_STOP, cancels the timers and flushes both streams on the
     * looper thread.
     */
    @Override
    public void onPause() {
        mLog.i("LIFECYCLE.PAUSE");
        // everything done asynchronously so that it can run in the proper thread
        sendEmptyMessage(MESSAGE_STOP_SESSION);

        // performance analytics too
        if (mPerformance != null) {
             mPerformance.onPause();
        }
    }

    // =========================================
    // PERFORMANCE ANALYTICS
    // =========================================
    @Override
    public void perfSampleStart(String perfType, int v, Map<String, ?> data) {
        if (mPerformance != null) {
            mPerformance.perfSampleStart(perfType, v, data);
        }
    }

    @Override
    public void perfSampleEnd(String perfType, Map<String, ?> data) {
        if (mPerformance != null) {
            mPerformance.perfSampleEnd(perfType, data);
        }
    }

    /**
     * Callers always get a measure object, empty when no performance component exists.
     */
    @Override
    public PerfMeasure perfGetValues() {
        if (mPerformance == null) {
            // return empty measure
            PerfMeasure r = new PerfMeasure();
            return r;
        }
        return mPerformance.perfGetValues();
    }


    @Override
    public boolean perfSampleAction(String perfType, int sec) {
        if (mPerformance == null) {
            return false;
        }
        return mPerformance.perfSampleAction(perfType, sec);
    }

    // =========================================
    // CUSTOM EVENT LOGGING
    // =========================================

    @Override
    public void logEvent(final String n, final String st1, final String st2, final String st3,
                         final Long v, final Long l, final Map<String, ?> data) {

        // Dropped when usage sharing is off unless the name is listed as critical; e.g. with
        // sharing off and the list holding "PURCHASE", a "PURCHASE" event is kept and any other is
        // discarded.
        if (!mUsageSharing && (mCriticalEventList == null || !mCriticalEventList.contains(n))) {
            return;
        }

        // The event is started here, so its "ts" is the call time; identity fields are added only
        // when the looper finishes it.
        final JSONStringer json = beginJsonEvent("evt", n, st1, st2, st3, v, l, data, LOG_EVENT_SOURCE_CLIENT);
        sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
    }

    // Always log, no exclusion checks
    @Override
    public void internal_logCpuEvent(Map<String, ?> cpuData) {
        // The map is handed to the looper by reference and only read when the message is handled.
        sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT, cpuData));
    }


    // AD_IMPRESSION (from SDK)
    @Override
    public void internal_logEvent_adImpression(final String eventType, final String eventName, final String st2,
                                               final String st3, final BigDecimal value, final Long l,
                                               final Map<String, ?> extraData) {
        // SDK packaged in the game
        final JSONStringer json = beginJsonEvent(
            "evt",
            eventType,
            eventName,
            st2,
            st3, 
            value,
            l,
            extraData,
            LOG_EVENT_SOURCE_SDK);
            // Unlike logEvent this path has no usage-sharing check; the BigDecimal value is
            // written as a non-string "v".
            sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));

    }

    @Override
    public void internal_logEvent(final String eventType,
                                  final String st1,
                                  final String st2,
                                  final String st3,
                                  final Long l1,
                                  final Long l2,
                                  final Map<String, ?> extraData) {
        // SDK packaged in the game
        final JSONStringer json = beginJsonEvent(
            "evt",
            eventType,
            st1,
            st2,
            st3,
            l1,
            l2,
            extraData,
            LOG_EVENT_SOURCE_SDK);

        // A gluCentralServicesUserID in extraData is used as the event's "uid" only while no
        // player ID is known; otherwise the event is finished with the current player ID.
        if (mut_userId == null || TextUtils.isEmpty(mut_userId)) {
            final String gcsID = ConfigUtil.getString(extraData, "gluCentralServicesUserID");
            if (gcsID == null || TextUtils.isEmpty(gcsID)) {
                sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
            } else {
                sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER, new LogEventWithGCSUser(json, gcsID)));
            }
        } else {
            sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
        }
    }

    @Override
    public GeoLocation getGeoLocation() {
        // Stays null until a geo lookup succeeds, and only when geo events are enabled.
        return mGeoLocation.get();
    }

    /**
     * Builds a deterministic request ID so the same update from the same user and device always
     * yields the same value.
     */
    private String buildMarketingHash(final String bundleID, final String userID, final String eType,
                                      final String fullType, final String val, final String dID) {
        // The six parts are concatenated without separators, and String.format renders a null part
        // as the text "null"; e.g. ("g", null, "e", "bool", "1", "D") hashes "gnulle" + "bool1D".
        final String tmp = String.format("%s%s%s%s%s%s", bundleID, userID, eType, fullType, val, dID);
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md.update(tmp.getBytes());
            final byte[] digest = md.digest();
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // %02X writes two uppercase hex digits per byte, so the 16-byte MD5 digest becomes
                // a 32-character string.
                hexString.append(String.format("%02X", digest[i]));
            }
            return hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw Common.propagate(e);
        }
    }

    @Override
    public void internal_updatePSValue(String mut_userId, final boolean isCPS, final String eType, final String fullType,
                                       final String eSType, final String val, final String cfg, final String req_id) {
        // isCPS:   True == deviceID
        //          False == mut_userId
        final String tu = isCPS ? "DPS" : "PPS";
        try {
            final JSONStringer json = beginJsonEvent("p_eng", eType, tu, "UPDATE", mPPSAppName, val, eSType,
                null, LOG_EVENT_SOURCE_SDK);

            // When no req_id is supplied, one is generated and also forwarded through the
            // callback; when one is supplied, only its presence matters: the hash is rebuilt
            // locally and not forwarded.
            String r = req_id;
            if (TextUtils.isEmpty(req_id)) {
               // Generate Analytics ReSeqID
               r = createReqIdAndForwardToGCS(tu, mut_userId, eType, fullType, eSType, val, cfg);
            } else {
               r = createReqId(tu, mut_userId, eType, eSType, val);
            }

            CollectionUtil.putIfNotEmpty(json, "su", cfg);
            CollectionUtil.putIfNotEmpty(json, "c", fullType);
            CollectionUtil.putIfNotEmpty(json, "req_id", r);

            // The user ID here is the parameter, which shadows the field; if it is empty the
            // looper falls back to the current player ID.
            sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE, new PSValueUpdate(json, mut_userId, isCPS)));
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }

    }


    @Override
    public void internal_pinpointAttribute(String k, String v, String mut_userId, Map<String, Object> extraData){
        try {
            // Fall back to the current user ID when none is given
            String _ut = mut_userId;
            if (!TextUtils.isEmpty(_ut)) {
                _ut = mut_userId;
            } else {
                _ut = this.mut_userId;
            }
           
           // The "event" key gets type mkt_event, which has no entry in mExtraFields, so those
           // events carry none of the p_eng extra fields that "mkt" events get.
           String eType = "mkt";
           if (k.equals("event")) {
               eType = "mkt_event";
           }

            final JSONStringer json = beginJsonEvent(eType, k, "MKT", "UPDATE", mPPSAppName,
                v, "string", extraData, LOG_EVENT_SOURCE_SDK);

            // The request ID hashes app, user, key, "string", value and device ID, so re-sending
            // the same attribute value yields the same ID.
            final String req_id= buildMarketingHash(getAnalyticsApplicationName(), _ut, k, "string", v, getAnalyticsDeviceIdentifier());
            CollectionUtil.putIfNotEmpty(json, "su", "upsert");
            CollectionUtil.putIfNotEmpty(json, "req_id", req_id);

            // The resolved user ID travels with the message; the looper applies no further
            // fallback for this type.
            sendMessage(obtainMessage(MESSAGE_LOG_EVT_PINPOINT, new PSValueUpdate(json, _ut, false)));
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
        // Has no effect on an already cached preference; it only blocks further writes and masks
        // the value reported by getCustomProperties.
        mShortcircuitEATargetedMarketing = true;
    }

    @Override
    public void userAgedUp() {
        final Map<String, Object> propertiesData = new HashMap<>();
        propertiesData.put(KEY_INTERNAL_TARGETED_ADS, true); 
        setCustomProperties(propertiesData);
    }

    @Override
    public void setEATargetedMarketing(boolean eaTargetMarketing) {
        // Logs a PRIVACY event, writes a DPS update and may fire internalTargetedAdsChanged, as
        // setCustomProperties does for this key.
        final Map<String, Object> propertiesData = new HashMap<>();
        propertiesData.put(KEY_INTERNAL_TARGETED_ADS, eaTargetMarketing); 
        setCustomProperties(propertiesData);
    }

    //CROSS_PROMO_GLUID
    @Override
    public void internal_crossPromoLink(String srcBundleID, String srcUserID) {
        internal_commonGluIDEvent(srcBundleID, srcUserID, true);
    }

    //ATTACH_GLUID
    @Override
    public void internal_addGluIdentity(String idType, String idValue) {
        internal_commonGluIDEvent(idType, idValue, false);
    }

    /**
     * Shared by cross-promo links and identity attaches; both end as a glu_id event with a random
     * request ID on the identity stream.
     */
    public void internal_commonGluIDEvent(String xBundleID, String xValue, Boolean isCrossPromo) {
        Map<String, String> data = new HashMap<String, String>();

        // If either argument is empty the event still goes out, carrying only the advertising,
        // Android ID and opt-out fields.
        if (!TextUtils.isEmpty(xBundleID) && !TextUtils.isEmpty(xValue)) {
            if (isCrossPromo == true) {
                CollectionUtil.putIfNotEmpty(data, "srcBundleID", xBundleID);
                CollectionUtil.putIfNotEmpty(data, "srcUserID", xValue);
                CollectionUtil.putIfNotEmpty(data, "dstBundleID", mApplicationContext.getPackageName());
                CollectionUtil.putIfNotEmpty(data, "dstUserID", mut_userId);
            } else {
                // For an identity attach the ID type itself becomes the data key, e.g. ("email",
                // "x") adds "email": "x".
                data.put(xBundleID, xValue);
            }
        }

        CollectionUtil.putIfNotEmpty(data, "idfa", mGoogleAdvertisingId);
        CollectionUtil.putIfNotEmpty(data, "androidId", mAndroidId);

        // opt out when ad tracking is limited or internal targeted ads are off
        Boolean adTrackingOptOut = false; 
        // Amazon devices use the Amazon limit flag, others the advertising-ID flag when known;
        // either way opting out happens unless tracking is allowed and targeted ads are on. With
        // no known flag it follows targeted ads alone, e.g. targeted ads off gives "1".
        if (mIsAmazonDevice) {
			adTrackingOptOut = (!mAmazonLimitAdTracking && mInternalTargetedAds) ? false : true; 
		} else if (mAdTrackingLimited != null) {
            adTrackingOptOut = (!mAdTrackingLimited && mInternalTargetedAds) ? false : true; 
        } else {
            adTrackingOptOut = (!mInternalTargetedAds) ? true : false;
        }
        CollectionUtil.putIfNotEmpty(data, "opt_out", adTrackingOptOut? "1" : "0");

        final String eventTypeString = isCrossPromo ? "CROSS_PROMO_GLUID" : "ATTACH_GLUID";

        // Passing false leaves out the "i" source field; the event name is null so "n" is omitted.
        final JSONStringer json = beginJsonEvent("glu_id", null, "SDK", eventTypeString, mPPSAppName,
            null, null, data, LOG_EVENT_SOURCE_SDK, false);
        // Add Request ID
        try {
			// A fresh UUID per call, so unlike the marketing hash, repeated identity events never
			// share a request ID.
			CollectionUtil.putIfNotEmpty(json, "req_id", UUID.randomUUID().toString());
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
        sendMessage(obtainMessage(MESSAGE_GLUID_ADD_IDENTITY, new GluIDAddIdentity(json)));
    }

    /**
     * Player updates hash the user ID with an empty device ID, and device updates the reverse,
     * e.g. DPS with user "U" and device "D" hashes "" and "D".
     */
    private String createReqId(final String tu, final String mut_userId, final String eType, final String fullType, final String val) {
        final String game = getAnalyticsApplicationName();
        final String uid = tu.equals("PPS") ? mut_userId : "";
        final String did = tu.equals("PPS") ? "" : getAnalyticsDeviceIdentifier();
        return buildMarketingHash(game, uid, eType, fullType, val, did);
    }

    /**
     * mCallback must already be set by init; the callback receives the same request ID that goes
     * into the event.
     */
    private String createReqIdAndForwardToGCS(String tu, String mut_userId, String eType, String eSType, String fullType, String val, String op) {
        // Generate Analytics ReSeqID
        String req_id = createReqId(tu, mut_userId, eType, fullType, val);

        mCallback.recordAnalyticsRequest(tu, eType, eSType, fullType, val, op, req_id);
        return req_id;
    }

    // =========================================
    // REVID
    // =========================================

    @Override
    public void internal_setRevID(String value, String platform, boolean synced) {
        // The synced flag rides in arg1 as 1 or 0 and the ID and platform in a map, to be applied
        // on the looper thread.
        Map<String, String> rdata = new HashMap<String, String>();
        rdata.put(SPKEY_REVID, value);
        rdata.put("initialPlatform", platform);
        sendMessage(obtainMessage(MESSAGE_SET_REVID, synced ? 1 : 0, 0, rdata));
   }

    // =========================================
    // REVENUE
    // =========================================

    @Override
    public void internal_trackRevenueInUsd(final double amountInUsd, final String xactionName, final String store, final String reciept, Map<String, ?> data) {
        // The amount becomes whole cents and is written as the event's "v".
        Long amountInCents = Conversion.usdToCents(amountInUsd);

        // A numeric 1 (Integer, or Long as parsed JSON holds it) drops the amount; the string "1"
        // leaves it in.
        if (data != null && data.get("ft") instanceof Number && ((Number) data.get("ft")).longValue() == 1) {
            amountInCents = null;
        }

        // Revenue events bypass the usage-sharing check and are flushed as soon as the looper
        // writes them.
        final JSONStringer json = beginJsonEvent("mtu", null, xactionName, store, reciept, amountInCents, null, data, LOG_EVENT_SOURCE_SDK);
        sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT, json));

        // The copy for the PPS stream carries game_id in a new map, so the caller's data map is
        // not modified.
        if (mSendPenguinMTU) {
            final Map<String, Object> dataForPenguin = CollectionUtil.createMap();
            CollectionUtil.putAll(dataForPenguin, data);
            dataForPenguin.put("game_id", mPPSAppName);

            final JSONStringer json4Penguin = beginJsonEvent("mtu", null, xactionName, store, reciept, amountInCents, null, dataForPenguin, LOG_EVENT_SOURCE_SDK);
            sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT_TO_PENGUIN, json4Penguin));
        }
    }

    // =========================================
    // PERFORMANCE EVENT
    // =========================================
    @Override
    public void internal_perfEvent(String n,
                                  final String st1,
                                  final String st2,
                                  final String st3,
                                  final String engine,
                                  final Map<String, Object> extraData) {
        // SDK packaged in the game

        if (!TextUtils.isEmpty(mUnityVersion)) {
            // Writes into the caller's map, so extraData must be a mutable non-null map whenever a
            // Unity version was configured.
            extraData.put("unity_ver", mUnityVersion);
        }

        final JSONStringer json = beginJsonEvent("perf", n, st1, st2, st3, null, null, extraData, LOG_EVENT_SOURCE_SDK);
        sendMessage(obtainMessage(MESSAGE_PERFORMANCE_EVENT, json));
    }

    // =========================================
    // User ID
    // =========================================

    @Override
    public void setUserIdentifier(final String userID) {
        // The ID takes effect only when the looper handles the message; events finished before
        // that still use the previous ID.
        mLog.i("ID.USER.SET", "userID", userID);
        sendMessage(obtainMessage(MESSAGE_SET_USER_ID, userID));
    }

    // =========================================
    // Properties
    // =========================================

    @Override
    public void setCustomProperties(final Map<String, Object> data) {

        // Only the keys present are processed; a null or unrelated map changes nothing.
        if (data != null) {
            if (data.containsKey(KEY_USAGE_SHARING)) {
                mUsageSharing = ConfigUtil.getBoolean(data, KEY_USAGE_SHARING, true);

                // Cache the value
                SharedPreferences.Editor newPP = mSharedPrefs.edit();
                newPP.putBoolean(KEY_USAGE_SHARING, mUsageSharing);
                newPP.apply();

                // The PRIVACY event is logged through internal_logEvent, which has no
                // usage-sharing gate, so a disable is itself recorded.
                internal_logEvent(null, "PRIVACY", mUsageSharing ? "USAGE_SHARING_ENABLED" : "USAGE_SHARING_DISABLED", 
                                  null, null, null, null);
            }

            if (data.containsKey(KEY_INTERNAL_TARGETED_ADS) && mShortcircuitEATargetedMarketing == false) {

                // Both are read before the new value is cached, so the change check compares
                // against what the previous run or call stored.
                Boolean writtenPreviously = mSharedPrefs.contains(KEY_INTERNAL_TARGETED_ADS);
                Boolean priorValue = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);

                mInternalTargetedAds = ConfigUtil.getBoolean(data, KEY_INTERNAL_TARGETED_ADS, true);

                // Cache the value
                SharedPreferences.Editor newPP = mSharedPrefs.edit();
                newPP.putBoolean(KEY_INTERNAL_TARGETED_ADS, mInternalTargetedAds);
                newPP.apply();

                // This DPS update is posted to the looper, with a null user ID.
                final String targetedAdsValue = mInternalTargetedAds ? "true" : "false";
                // Posting runs the DPS update on the looper, where the other unsync_ methods run.
                post(new Runnable() {
                    @Override
                    public void run() {
                        unsync_doUpdatePSValue(null, true, KEY_INTERNAL_TARGETED_ADS, null, "bool", targetedAdsValue, "upsert");
                    }
                });

                internal_logEvent(null, "PRIVACY", mInternalTargetedAds ? "INTERNAL_TARGETED_ADS_ENABLED" : "INTERNAL_TARGETED_ADS_DISABLED", 
                                  null, null, null, null);

                // The callback fires only on a real change of a stored value: stored true then
                // false fires it with false; the first write of the key never fires it.
                if (writtenPreviously) {
                    if (priorValue != mInternalTargetedAds) {
                        mCallback.internalTargetedAdsChanged(mInternalTargetedAds);
                    }
                }
            }
        }
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        // Reports the cached preferences, which default to true when never written.
        Boolean writtenUsageSharing = mSharedPrefs.getBoolean(KEY_USAGE_SHARING, true);
        Boolean writtenInternalAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);

        if (mShortcircuitEATargetedMarketing) {
            writtenInternalAds = false;
        }

        final Map<String, Object> properties = new HashMap<>();
        properties.put(KEY_USAGE_SHARING, writtenUsageSharing);
        properties.put(KEY_INTERNAL_TARGETED_ADS, writtenInternalAds); 
        return properties;
    }

    // =========================================
    // GETTER INTERFACE IMPLEMENTATION
    // =========================================

    @Override
    public String getAnalyticsDeviceIdentifier() {
        // May be null before the first app start when nothing valid was cached.
        return mDeviceId.get();
    }

    @Override
    public String getAnalyticsApplicationName() {
        return mAppName;
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mEnvironment;
    }

    @Override
    public String getRevenueIdentifier() {
        final RevIDInfo r = mRevID.get();
        return r != null ? r.id : null;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionID.get();
    }

    /**
     * Runs on the looper thread; each branch finishes queued JSON with the identity fields current
     * at this moment, writes it to a stream and, for most types, flushes.
     */
    @Override
    public void handleMessage(final Message msg) {

        // ==================
        // ANALYTICS ASYNC WORK
        // ==================

        if (msg.what == MESSAGE_START_SESSION) {
            mLog.i("GLUANALYTICS.MESSAGE_START_SESSION");

            // The App Set ID is fetched asynchronously; the real session start is posted only from
            // the completion listener, so it waits for this result whether it succeeds or fails.
            AppSetIdClient client = AppSet.getClient(mApplicationContext);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();

            // Copied out because the Message is recycled after handleMessage returns, before the
            // listener runs.
            final int arg1 = msg.arg1;
            task.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
                @Override
                public void onComplete(Task<AppSetIdInfo> task) {
                    if (task.isSuccessful()) {
                        mAppSetId = task.getResult().getId();
                    } else {
                        Exception exception = task.getException();
                        mLog.i("GLUANALYTICS.MESSAGE_START_SESSION.ERROR", "e", exception.getMessage());
                        mAppSetId = null;
                    }
                    // Posted to the front again so the session start precedes events queued while
                    // the task was running.
                    sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION_REAL, arg1, 0));
                }
            });

        } else if (msg.what == MESSAGE_START_SESSION_REAL) {

            mLog.i("GLUANALYTICS.MESSAGE_START_SESSION_REAL");

            // Marks the app as foreground so session IDs from the server are accepted again.
            mut_appForeground = true;

            // The old session ID is dropped; events handled until the server answers carry no
            // "sess_id".
            mSessionID.set(null);
            mSessionStopCalled.set(false);

            // Identifier setup runs only for an app start; resumes skip it and keep the
            // identifiers from the last start.
            if (msg.arg1 == ARG1_APP_START) {

                mLog.i("GLUANALYTICS.appStart");

                //Google Advertising ID MUST BE FETCHED in a NON-MAINTHREAD
                final AnalyticsData.AdvertisingIdInfo adInfo = GoogleAdvertisingIDUtil.getAdvertisingIdInfo(mApplicationContext);

                // With no advertising info the previous values stay, which on the first start
                // means null ID and unknown tracking limit.
                if (adInfo != null) {
                    mGoogleAdvertisingId = upperCase(adInfo.advertisingId);
                    mAdTrackingLimited = adInfo.adTrackingLimited;
                }

                mAndroidId = upperCase(AnalyticsData.getAndroidId(mApplicationContext));

                mIsAmazonDevice = false;

                // The Amazon settings act as the device probe: getInt throws
                // SettingNotFoundException when the setting is missing, which marks the device as
                // non-Amazon.
                try {
                    final ContentResolver cr = mApplicationContext.getContentResolver();
                    mAmazonLimitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;
                    mAmazonAdvertisingId = Settings.Secure.getString(cr, "advertising_id");
                    mIsAmazonDevice = true;
                } catch (final Settings.SettingNotFoundException e) {
                    mIsAmazonDevice = false;
                    mAmazonAdvertisingId = null;
                    mAmazonLimitAdTracking = false;
                }

                // A new random UUID is passed on every start but is used only when no cached ID
                // and no hardware-backed ID is available.
                final DeviceIdInfo deviceIdInfo = getDeviceId(mSharedPrefs, mGoogleAdvertisingId, mAndroidId, mAppSetId, mAmazonAdvertisingId, UUID.randomUUID().toString());
                mDeviceId.set(deviceIdInfo.deviceId);

                if (mPerformance != null) {
                    mPerformance.internal_LogLaunchOverhead();
                }

                // get RevID
                String revID = null;
                boolean synced = false;
                if (mRevIDEnabled) {
                    // The revid is loaded or created only when enabled; otherwise it stays the
                    // initial unsynced null holder.
                    final RevIDInfo r = getRevID(mSharedPrefs, deviceIdInfo.deviceId, mAndroidId);
                    mRevID.set(r);
                    revID = r.id;
                    synced = r.synced;
                }

                mLog.i("LIFECYCLE.INIT.ID",
                       "s", deviceIdInfo.deviceId,
                       "source", deviceIdInfo.source,
                       "revID", revID,
                       "synced", synced,
                       "gaid", mGoogleAdvertisingId,
                       "androidID", mAndroidId,
                       "appSetId", mAppSetId);

                // Reports the chosen IDs before any app-start event is written.
                mCallback.onInit(deviceIdInfo.deviceId, deviceIdInfo.source, revID, mGoogleAdvertisingId, mAndroidId, mAppSetId);

                // App-start events are written before the segmentation updates, and the launch
                // time cached there is what deviceLastLaunchTimestamp then reports.
                unsync_doAppStart();
                unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig, true);

                mCallback.onUserIdChanged(mut_userId, revID);
                sendDataToCacheService();
            }

            // When tomography is off the array is never passed on, so realtime and monotonicRaw
            // stay null and are left out of the event.
            final Long[] uptime = new Long[2];
            final Long deviceBootTimeSec = mTomographyEnabled ? AnalyticsData.getDeviceBootTimeSec(uptime) : null;
            unsync_doLogEvent("evt", "SESSION_START", "APP", "SESSION_START",
                null, null, null, buildSessionStartData(
                    mAndroidId,
                    mGoogleAdvertisingId,
                    mAppSetId,
                    mIsAmazonDevice,
                    mAmazonLimitAdTracking,
                    mAdTrackingLimited,
                    mNetworkReachability.getNetworkType(),
                    deviceBootTimeSec,
                    uptime[0],
                    uptime[1]));
            // Logs a heartbeat at once and schedules the next one in 30 seconds.
            unsync_heartbeat();
            // Requests a fresh session ID and starts the one-minute poll.
            unsync_sessionIDStart(getAnalyticsDeviceIdentifier());

        } else if (msg.what == MESSAGE_STOP_SESSION) {
            unsync_doStopSession();
            unsync_flushNow(); // after above call, to save times within session
            // Set after the flush so any later custom event flushes on its own.
            mSessionStopCalled.set(true);
            mSessionID.set(null);
            // The server is still called on stop but its answer is discarded, so no session ID is
            // applied while in the background.
            unsync_sessionID(getAnalyticsDeviceIdentifier(), true);
            mut_appForeground = false;

        } else if (msg.what == MESSAGE_LOG_EVT_EVENT) {
            final JSONStringer json = (JSONStringer)msg.obj;
            unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
            // After a stop there is no heartbeat to flush, so each event is flushed straight away.
            if (mSessionStopCalled.get()) {
                unsync_flushNow();
            }
        } else if (msg.what == MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER) {
            final LogEventWithGCSUser logEventData = (LogEventWithGCSUser)msg.obj;
            if (logEventData != null) {
                // The GCS user ID replaces the player ID as this event's "uid".
                unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, logEventData.json, logEventData.userID);
                if (mSessionStopCalled.get()) {
                    unsync_flushNow();
                }
            }
        } else if (msg.what == MESSAGE_PPS_UPDATE_VALUE) {
            final PSValueUpdate package4PPS = (PSValueUpdate)msg.obj;

            // An empty user ID in the update falls back to the current player ID, e.g. null from
            // setCustomProperties.
            String r = mut_userId;

            if (!TextUtils.isEmpty(package4PPS.userID)) {
                r = package4PPS.userID;
            }

            // Only logs an error when the needed ID is missing; the record is still written.
            unsync_assertCanUpdatePSValue(r, package4PPS.isDeviceValue, package4PPS.json);
            unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, package4PPS.json, r);
            mPPSRecordStream.flush();
        } else if (msg.what == MESSAGE_GLUID_ADD_IDENTITY) {

            final GluIDAddIdentity glui = (GluIDAddIdentity)msg.obj;
            // The identity event takes the player ID current at handling time, not at the time of
            // the call.
            unsync_endJsonEventAndLog(mGluIDRecordStream, mGluIDStreamName, glui.json, mut_userId);
            mGluIDRecordStream.flush();
        } else if (msg.what == MESSAGE_LOG_MTU_EVENT) {
            final JSONStringer json = (JSONStringer)msg.obj;
            unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
            unsync_flushNow(); // after above call
        } else if (msg.what == MESSAGE_LOG_MTU_EVENT_TO_PENGUIN) {
            final JSONStringer json = (JSONStringer)msg.obj;
            try {
                // Finished with the current player ID and written to the PPS stream instead of the
                // analytics stream.
                unsync_endJsonEvent(json, mut_userId);
                final String jsonString = json.toString();
                mPPSRecordStream.saveRecord(mPPSStreamName, jsonString);
                mPPSRecordStream.flush();
            } catch (final JSONException ex) {
                throw Common.propagate(ex);
            }
        } else if (msg.what == MESSAGE_PERFORMANCE_EVENT) {
            final JSONStringer json = (JSONStringer)msg.obj;
            unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
            unsync_flushNow();
        } else if (msg.what == MESSAGE_HEARTBEAT) {
            unsync_heartbeat();
        } else if (msg.what == MESSAGE_SESSION_ID) {
            // Each poll re-fetches and reschedules, giving a one-minute loop until a stop or
            // destroy removes the pending message.
            unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
        } else if (msg.what == MESSAGE_SET_SESSION_ID) {
            // Answers that arrive after a stop are ignored.
            if (mut_appForeground) {
                final String newID = (String) msg.obj;
                final String oldID = mSessionID.getAndSet(newID);
                // Listeners and the cache service hear only real changes, not repeats of the same
                // ID.
                if (!TextUtils.equals(newID, oldID)) {
                    mLog.i("ID.SESSION.SET", "sessionID", newID);
                    mCallback.onUpdateSessionId();
                    sendDataToCacheService();
                }
                final  String lastSessionID = readLastSessionID(mSharedPrefs);
                // The session count grows once per distinct ID compared to the last stored one:
                // stored "A", new "B" raises 5 to 6; "B" again leaves it at 6.
                if (!TextUtils.equals(newID, lastSessionID)) {
                    writeLastSessionID(mSharedPrefs, newID);
                    writeSessionCount(mSharedPrefs, readSessionCount(mSharedPrefs) + 1);
                }
            }
        } else if (msg.what == MESSAGE_SET_REVID) {
            @SuppressWarnings("unchecked")
            Map<String, String> rdata = (Map<String, String>)msg.obj;
            final String newID = rdata.get(SPKEY_REVID);
            final String platform = rdata.get("initialPlatform");
            final boolean synced = msg.arg1 != 0;

            // An empty revid is rejected before any state changes.
            if (TextUtils.isEmpty(newID)) {
                mLog.e("ID.REVID.ERROR", "e", "revID can't be empty");
                return;
            }
            // Swapped before comparing, so a repeat of the same ID still updates the in-memory
            // synced flag but returns before persisting anything.
            final RevIDInfo oldID = mRevID.getAndSet(new RevIDInfo(newID, synced));
            if (TextUtils.equals(newID, oldID.id)) {
                return;
            }

            // tells the analytic metadata service to cache the new revid
            sendDataToCacheService();

            // Persisted with a checksum bound to the synced flag and Android ID.
            writeRevID(mSharedPrefs, newID, synced, mAndroidId);
            mLog.i("ID.REVID.SET", "revID", newID, "synced", synced);

            // if the previous revID was never synced and the new one is,
            // log the previous one as orphaned while within the session limit
            final boolean matchSessionLimit = readSessionCount(mSharedPrefs) <= mSessionLimitOrphanEvent;
            // An orphan is reported only when an earlier ID existed, had never been synced, is
            // being replaced by a synced one, and the session count is within the limit.
            if (!TextUtils.isEmpty(oldID.id) && !oldID.synced && synced && matchSessionLimit) {
                mLog.i("ID.REVID.ORPHAN", "revID", newID, "oldRevID", oldID.id);
                Map<String, String> data = new HashMap<String, String>();
                data.put("revid", oldID.id);
                data.put("initialPlatform", platform);
                unsync_doLogEvent("evt", null, "SDK", "ORPHAN_REVID", null, null, null, data);
            }

        } else if (msg.what == MESSAGE_DESTROY) {
            mCallback.onDestroy();
            // Stops the session-ID poll; shutdown lets running HTTP tasks finish but rejects new
            // ones.
            removeMessages(MESSAGE_SESSION_ID);
            mExecutor.shutdown();
        } else if (msg.what == MESSAGE_SET_USER_ID) {
            final String newID = (String) msg.obj;
            final String oldID = mut_userId;
            mut_userId = newID;

            // On a change, player-level segmentation values are logged for the new ID; device
            // values are sent only at app start.
            if (!TextUtils.equals(newID, oldID)) {
                mCallback.onUserIdChanged(mut_userId, getRevenueIdentifier());

                // set default segmentation data
                unsync_logDefaultSegmentationValues(newID, mRuntimeConfig, false);

                // notify the analytic metadata service to cache the new player id
                sendDataToCacheService();
            }
        } else if (msg.what == MESSAGE_LOG_CPU_EVENT) {

            @SuppressWarnings("unchecked")
            final Map<String, ?> cpuData = (Map<String, ?>)msg.obj;
            // The "cpu" type adds the OS, device and carrier extra fields.
            unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, cpuData);
            unsync_flushNow(); // don't delay flushing this
        } else if (msg.what == MESSAGE_LOG_EVT_PINPOINT) {

            final PSValueUpdate package4Pinpoint = (PSValueUpdate)msg.obj;
            // The user ID was resolved in internal_pinpointAttribute; it is used here as given.
            unsync_assertCanUpdatePSValue(package4Pinpoint.userID, package4Pinpoint.isDeviceValue, package4Pinpoint.json);
            unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, package4Pinpoint.json, package4Pinpoint.userID);
            mPPSRecordStream.flush();
        } else {
            mLog.e("ASYNC.MESSAGE.ERROR", "m", "Unknown message", "v", msg.what);
        }
    }

    // =========================================
    // HELPERS
    // =========================================

    private static String[] flatten(final Map<String, String> map) {
        final String[] ret = new String[map.size() * 2];
        int i = 0;
        for (final Map.Entry<String, String> kv : map.entrySet()) {
            ret[i++] = kv.getKey();
            ret[i++] = kv.getValue();
        }
        return ret;
    }

    private static String upperCase(final String str) {
        // A fixed English locale keeps casing the same on every device, since some locales map
        // letters such as "i" differently.
        return str != null ? str.toUpperCase(Locale.ENGLISH) : null;
    }

    private static class DeviceIdInfo {
        public final String deviceId;
        public final String source;

        public DeviceIdInfo(final String deviceId, final String source) {
            this.deviceId = deviceId;
            this.source = source;
        }
    }

    /**
     * Prefers a valid cached ID; otherwise takes the first usable source in the order advertising
     * ID, Amazon ID, App Set ID, Android ID, generated UUID, upper-cases it and caches it with a
     * checksum.
     */
    private static DeviceIdInfo getDeviceId(final SharedPreferences prefs, final String googleAdvertisingId,
                                            final String androidId, final String appSetId, final String amazonId,
                                            final String generatedSpare) {
        // check if it's been cached first
        final String cachedDeviceId = readAnalyticsDeviceIdentifier(prefs, androidId);
        // A cached ID is kept only if its checksum matches the current Android ID, so a changed
        // Android ID leads to a new ID.
        if (!isEmptyDeviceId(cachedDeviceId)) {
            final String deviceId = upperCase(cachedDeviceId);
            return new DeviceIdInfo(deviceId, "sharedPreferences");
        }

        // if not, create a new one
        String deviceId = null;
        String source = "none";

        if (!isEmptyDeviceId(googleAdvertisingId)) {
            deviceId = googleAdvertisingId;
            source = "googleAdvertisingID";
        } else if (!isEmptyDeviceId(amazonId)) {
            // prefix amazon ids with AMID-
            deviceId = "AMID-" + amazonId;
            source = "amazonId";
        } else if (!isEmptyDeviceId(appSetId)) {
            // prefix app set ids with ASID-
            deviceId = "ASID-" + appSetId;
            source = "appSetId";
        } else if (!isEmptyDeviceId(androidId)) {
            deviceId = androidId;
            source = "androidID";
        } else if (!isEmptyDeviceId(generatedSpare)) {
            // The caller passes a fresh random UUID, so this branch is the last resort and source
            // stays "none" only if it too is empty.
            deviceId = "UUID-" + generatedSpare;
            source = "uuid";
        }

        deviceId = upperCase(deviceId);

        // cache the new Device ID
        writeAnalyticsDeviceIdentifier(prefs, deviceId, androidId);

        return new DeviceIdInfo(deviceId, source);
    }

    private static class RevIDInfo {
        public final String id;
        public final boolean synced;

        public RevIDInfo(final String id, final boolean synced) {
            this.id = id;
            this.synced = synced;
        }
    }

    /**
     * Returns the cached revid when its checksum holds; otherwise creates "<deviceID>_<seconds>",
     * e.g. "D_12345" at 12345 seconds, stores it as unsynced and returns it.
     */
    private static RevIDInfo getRevID(final SharedPreferences prefs, final String deviceId,
                                      final String androidId) {
        final RevIDInfo cachedRevID = readRevID(prefs, androidId);
        if (cachedRevID != null && !TextUtils.isEmpty(cachedRevID.id)) {
            return cachedRevID;
        }

        // none cached, create a new one
        // create: [deviceID]_[timestamp]
        final RevIDInfo newRevID = new RevIDInfo(String.format(Locale.ENGLISH, "%s_%d", deviceId, timestampSec()), false);
        writeRevID(prefs, newRevID.id, newRevID.synced, androidId);
        return newRevID;
    }

    private static boolean isEmptyDeviceId(final String deviceId) {
        // null, or made only of zeros and dashes
        return deviceId == null || deviceId.replaceAll("[-0]", "").length() == 0;
    }

    private static String analyticsDeviceIdentifierVerifyString(final String deviceId, final String androidId) {
        // The checksum covers the Android ID as well, so the cached ID stays valid only on the
        // device state that wrote it.
        return deviceId + (androidId != null ? androidId : "");
    }

    private static String readAnalyticsDeviceIdentifier(final SharedPreferences prefs, final String androidId) {
        final String deviceId = prefs.getString(SPKEY_DEVICE_ID, null);
        final String checksum = prefs.getString(SPKEY_DEVICE_ID_CHECKSUM, null);
        if (deviceId == null || checksum == null) {
            return null;
        }
        // The stored checksum is compared case-insensitively; any mismatch makes the cached value
        // count as absent.
        if (!hmacSHA256(analyticsDeviceIdentifierVerifyString(deviceId, androidId),
                        PWD_CRYPTO_CHECKSUM).equalsIgnoreCase(checksum)) {
            return null;
        }
        return deviceId;
    }

    private static void writeAnalyticsDeviceIdentifier(final SharedPreferences prefs, final String deviceId,
                                                       final String androidId) {
        final SharedPreferences.Editor edit = prefs.edit();
        // A null ID clears both entries so no stale checksum is left behind.
        if (deviceId == null) {
            edit.remove(SPKEY_DEVICE_ID).remove(SPKEY_DEVICE_ID_CHECKSUM);
        } else {
            final String checksum = hmacSHA256(analyticsDeviceIdentifierVerifyString(deviceId, androidId),
                                               PWD_CRYPTO_CHECKSUM);
            edit.putString(SPKEY_DEVICE_ID, deviceId).putString(SPKEY_DEVICE_ID_CHECKSUM, checksum);
        }
        edit.apply();
    }

    private static String revIDVerifyString(final String revID, final boolean synced, final String androidID) {
        // Booleans format as "true" or "false", e.g. ("R_5", false, "X") gives "R_5-false-X", so
        // flipping the stored synced flag breaks the checksum.
        return String.format("%s-%s-%s", revID, synced, androidID != null ? androidID : "");
    }

    private static RevIDInfo readRevID(final SharedPreferences prefs, final String androidID) {
        final String revID = prefs.getString(SPKEY_REVID, null);
        final boolean synced = prefs.getBoolean(SPKEY_REVID_SYNCED, false);
        final String checksum = prefs.getString(SPKEY_REVID_CHECKSUM, null);
        // Missing ID or checksum reads as no revid, which lets getRevID create a new one.
        if (revID == null || checksum == null) {
            return null;
        }
        if (!hmacSHA256(revIDVerifyString(revID, synced, androidID), PWD_CRYPTO_CHECKSUM).equalsIgnoreCase(checksum)) {
            return null;
        }
        return new RevIDInfo(revID, synced);
    }

    private static void writeRevID(final SharedPreferences prefs, final String revID, final boolean synced, final String androidId) {
        final SharedPreferences.Editor edit = prefs.edit();
        // A null revid removes the ID, checksum and synced flag together.
        if (revID == null) {
            edit.remove(SPKEY_REVID).remove(SPKEY_REVID_CHECKSUM).remove(SPKEY_REVID_SYNCED);
        } else {
            final String checksum = hmacSHA256(revIDVerifyString(revID, synced, androidId), PWD_CRYPTO_CHECKSUM);
            edit.putString(SPKEY_REVID, revID).putBoolean(SPKEY_REVID_SYNCED, synced).putString(SPKEY_REVID_CHECKSUM, checksum);
        }
        edit.apply();
    }

    private static void writeSessionCount(final SharedPreferences prefs, final long sessionCount) {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(SPKEY_SESSION_COUNT, sessionCount);
        edit.apply();
    }

    public static long readSessionCount(final SharedPreferences prefs) {
        // Counts distinct session IDs seen; zero when none was stored.
        return prefs.getLong(SPKEY_SESSION_COUNT, 0);
    }

    public static void writeLastSessionID(final SharedPreferences prefs, final String sessionID) {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SPKEY_SESSION_ID, sessionID);
        edit.apply();
    }

    public static String readLastSessionID(final SharedPreferences prefs) {
        // Returns "" rather than null when no session ID was stored.
        return prefs.getString(SPKEY_SESSION_ID, "");
    }

    /**
     * Computes a 32-byte HMAC-SHA256 of the UTF-8 value, renders it with Common.printBytes and
     * upper-cases the text so stored and recomputed checksums look alike.
     */
    private static String hmacSHA256(final String value, final String password) {
        final byte[] keyBytes = password.getBytes(Charset.forName("UTF-8"));
        final byte[] clearBytes = value.getBytes(Charset.forName("UTF-8"));
        byte[] hmacBytes = new byte[32];

        try {
            Crypto.hmacSHA256(clearBytes, 0, clearBytes.length, keyBytes, hmacBytes, 0);
        } catch (final InvalidKeyException | NoSuchAlgorithmException | ShortBufferException e) {
            throw Common.propagate(e);
        } finally {
            // Both byte buffers are zeroed whether or not the HMAC succeeds.
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(clearBytes, (byte) 0);
        }

        return upperCase(Common.printBytes(hmacBytes, 0, hmacBytes.length));
    }

    private static Map<String, String[]> buildExtraFields(
        final String applicationName,
        final String environment,
        final String marketplace,
        final String ppsMarketplace,
        final String ppsEnvironment,
        final Map<String, Object> runtimeConfig) {
        // Fields shared by the general event types; entries with empty values are not added.
        final Map<String, String> allEvents = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(allEvents, "kt_v", ConfigUtil.getString(runtimeConfig, "longSdkVersion"));
        CollectionUtil.putIfNotEmpty(allEvents, "v_maj", ConfigUtil.getString(runtimeConfig, "applicationVersion"));
        CollectionUtil.putIfNotEmpty(allEvents, "v_min", marketplace);
        CollectionUtil.putIfNotEmpty(allEvents, "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
        CollectionUtil.putIfNotEmpty(allEvents, "game_name", applicationName);
        CollectionUtil.putIfNotEmpty(allEvents, "env", environment);

        // make the basic event map
        final Map<String, String[]> ret = CollectionUtil.createMap();
        // These five types share one array instance of the common fields.
        final String[] noExtras = new String[] {"apa", "evt", "mtu", "pgr", "perf"};
        final String[] allEventExtras = flatten(allEvents);
        for (final String type : noExtras) {
            ret.put(type, allEventExtras);
        }

        // add extra fields for "cpu" type events
        final Map<String, String> cpu = CollectionUtil.shallowClone(allEvents);
        CollectionUtil.putIfNotEmpty(cpu, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
        CollectionUtil.putIfNotEmpty(cpu, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
        CollectionUtil.putIfNotEmpty(cpu, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
        CollectionUtil.putIfNotEmpty(cpu, "c", ConfigUtil.getString(runtimeConfig, "carrierName"));
        ret.put("cpu", flatten(cpu));

        // place extra fields for p_eng, glu_id, mkt
        final Map<String, String> pEng = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(pEng, "os", ppsMarketplace);
        CollectionUtil.putIfNotEmpty(pEng, "game_name", applicationName);
        CollectionUtil.putIfNotEmpty(pEng, "env", environment);
        CollectionUtil.putIfNotEmpty(pEng, "tu", ppsEnvironment);
        final String[] pEngFlat = flatten(pEng);
        ret.put("p_eng", pEngFlat);
        ret.put("glu_id", pEngFlat);
        ret.put("mkt", pEngFlat);

        return ret;
    }

    private static Map<String, Object> buildPartialCpuData(final Map<String, Object> runtimeConfig) {
        final Map<String, Object> ret = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(ret, "p", ConfigUtil.getString(runtimeConfig, "deviceName"));
        final Long deviceTier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", null);
        // Tier fields are written only when a tier is configured; the fallback GPU and core
        // details only when the fallback flag is also set.
        if (deviceTier != null) {
            ret.put("tier", deviceTier);
            if (ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback")) {
                ret.put("tierfb", 1);
                CollectionUtil.putIfNotEmpty(ret, "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
                CollectionUtil.putIfNotEmpty(ret, "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));
                CollectionUtil.putIfNotNull(ret, "cores", ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null));
            }
        }
        CollectionUtil.putIfNotEmpty(ret, "ln", ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));
        final List<Object> abis = ConfigUtil.getList(runtimeConfig, "supportedABIs");
        if (abis != null) {
            // Joins the ABI list with commas and no spaces, e.g. ["arm64-v8a", "x86"] gives
            // "arm64-v8a,x86".
            final StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (final Object abi : abis) {
                if (!first) {
                    sb.append(",");
                }
                first = false;
                sb.append(abi.toString());
            }
            CollectionUtil.putIfNotEmpty(ret, "abi", sb.toString());
        }
        return ret;
    }

    private static Map<String, Object> buildSessionStartData(final String android_id, final String idfa, final String appSetId,
                                                             final Boolean isAmazonDevice, final Boolean amazonOptOut, final Boolean adTrackingLimited,
                                                             final String connType,
                                                             final Long deviceBootTimeSec, final Long realtime, final Long monotonicRaw) {
        final Map<String, Object> ret = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(ret, "idfa", idfa);
        CollectionUtil.putIfNotEmpty(ret, "android_id", android_id);
        CollectionUtil.putIfNotEmpty(ret, "app_set_id", appSetId);
        // Amazon devices always report opt_out as 1 or 0; elsewhere it appears only as 1 when
        // tracking is limited, and is left out when allowed or unknown.
        if (isAmazonDevice) {
            ret.put("opt_out", amazonOptOut? 1 : 0);
        } else if (adTrackingLimited != null && adTrackingLimited == true) {
            ret.put("opt_out", 1);
        }
        CollectionUtil.putIfNotEmpty(ret, "conn_type", connType);
        if (deviceBootTimeSec != null) {
            ret.put("deviceBootTimeSec", deviceBootTimeSec.longValue());
        }
        if (realtime != null) {
            ret.put("realtime", realtime.longValue());
        }
        if (monotonicRaw != null) {
            ret.put("monotonicRaw", monotonicRaw.longValue());
        }
        return ret;
    }

    private static long timestampSec() {
        // Integer division truncates to whole seconds.
        return System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * Reads the whole response body into one string.
     */
    private static String readBodyAsString(final URLConnection c) throws IOException {
        final InputStream in = new BufferedInputStream(c.getInputStream());
        String str = IOUtils.toString(in);
        return str;
    }

    private static void configureConnection(final HttpsURLConnection connection) {
        GluTLS12SocketFactory.fixTLSPre21(connection); // enables TLSv1.2 on pre-Lollipop devices

        // Both timeouts are 60 seconds, so a stalled request ties up one of the two executor
        // threads for at most about that long per phase.
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
    }

    // =========================================
    // INTERNAL (UNSYNCHRONIZED) TOOL METHODS
    // =========================================
    private URL buildSessionIDURL(final String deviceID) {
        // Both path segments are form-encoded as UTF-8, so a space in the app name becomes "+".
        try {
            final String url = String.format("%s/v1/sessions/games/%s/devices/%s",
                mSessionIDBaseAddress, URLEncoder.encode(mPPSAppName, "UTF-8"), URLEncoder.encode(deviceID, "UTF-8"));
            return new URL(url);
        } catch (final UnsupportedEncodingException | MalformedURLException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Starts a p_eng update event like internal_updatePSValue, but the request ID always comes
     * from the current player ID field and is always forwarded through the callback.
     */
    private JSONStringer beginUpdatePSValue(final boolean isCPS, final String eType,
                                            final String fullType, final String eSType, final String val, final String cfg) {
        final String tu = isCPS ? "DPS" : "PPS";
        try {
            final JSONStringer json = beginJsonEvent("p_eng", eType, tu, "UPDATE", mPPSAppName,
                val, eSType, null, LOG_EVENT_SOURCE_SDK);
            CollectionUtil.putIfNotEmpty(json, "su", cfg);
            CollectionUtil.putIfNotEmpty(json, "c", fullType);

            // Generate Analytics ReSeqID
            String req_id = createReqIdAndForwardToGCS(tu, mut_userId, eType, fullType, eSType, val, cfg);
            CollectionUtil.putIfNotEmpty(json, "req_id", req_id);

            return json;
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Logs an error when a player update has no user ID or a device update has no device ID; it
     * never blocks the write.
     */
    private void unsync_assertCanUpdatePSValue(final String mut_userId, final boolean isDeviceValue, final JSONStringer json) {
        if (!isDeviceValue) {
            if (TextUtils.isEmpty(mut_userId)) {
                mLog.e("PPS.UPDATE.ERROR", "m", "user ID is empty", "v", json.toString());
            }
        } else {
            final String s = getAnalyticsDeviceIdentifier();
            if (TextUtils.isEmpty(s))
                mLog.e("DPS.UPDATE.ERROR", "m", "s is empty", "v", json.toString());
        }
    }

    /**
     * Builds, checks and writes one property update to the PPS stream without flushing; callers
     * flush when they are done.
     */
    private void unsync_doUpdatePSValue(final String mut_userId, final boolean isDeviceValue, final String eType,
                                        final String fullType, final String eSType, final String val, final String cfg) {
        final JSONStringer json = beginUpdatePSValue(isDeviceValue, eType, fullType, eSType, val, cfg);
        unsync_assertCanUpdatePSValue(mut_userId, isDeviceValue, json);
        unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, json, mut_userId);
    }

    private void unsync_doAppStart() {
        boolean appInstalled = false;
        // getBoolean throws when the key holds another type; that case is logged and handled as
        // not yet installed.
        try {
            appInstalled = mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED, false);
        } catch (final RuntimeException e) {
            mLog.e("LIFECYCLE.INIT.ERROR", "m", "bad-boolean-property", "k", SPKEY_APP_INSTALLED, "e", e);
        }
        // The install ("apa") event is written once, after which the flag is stored so later
        // starts skip it.
        if (!appInstalled) {
            Map<String, Object> installData = null;
            unsync_doLogEvent("apa", null, null, null, null, null, null, installData);
            mSharedPrefs.edit().putBoolean(SPKEY_APP_INSTALLED, true).apply();
        }

        // A copy, so per-start advertising and App Set IDs never enter the shared prebuilt map.
        final Map<String, Object> deviceData = CollectionUtil.shallowClone(mPartialCpuData);
        CollectionUtil.putIfNotEmpty(deviceData, "idfa", mGoogleAdvertisingId);
        CollectionUtil.putIfNotEmpty(deviceData, "android_id", mAndroidId);
        CollectionUtil.putIfNotEmpty(deviceData, "asid", mAppSetId);

        final Map<String, Object> startData = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(startData, "conn_type", mNetworkReachability.getNetworkType());

        unsync_doLogEvent("cpu", null, null, null, null, null, null, deviceData);
        unsync_doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, startData);
        if (mSendGeoEvent) {
            // The geo lookup runs on the executor and does not delay the rest of the app start.
            unsync_logGeoInfoAsync(mGeoLookUpUrl);
        }

        // Cached after the start events so it is in place when the segmentation values read it.
        unsync_cacheLaunchTime();
    }

    private void unsync_doStopSession() {
        unsync_doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        // Cancelling both timers stops heartbeats and session polls while the app is in the
        // background.
        removeMessages(MESSAGE_HEARTBEAT);
        removeMessages(MESSAGE_SESSION_ID);
    }

    private JSONStringer beginJsonEvent(final String eType, final String eName, final String st1, final String st2,
                                        final String st3, final Object v, final Object l, final Map<String, ?> data, final String evtSource) {
        return beginJsonEvent(eType, eName, st1, st2, st3, v, l, data, evtSource, true);
    }

    /**
     * Returns an open JSON object with ts, type, names, source, values, sanitized data and the
     * type's extra fields; unsync_endJsonEvent must close it before toString gives the full text.
     */
    private JSONStringer beginJsonEvent(final String eType, final String eName, final String st1, final String st2,
                                        final String st3, final Object v, final Object l, final Map<String, ?> data,
                                        final String evtSource, Boolean includeI) {
        try {
            final long ts = timestampSec();
            final JSONStringer ret = new JSONStringer().object();
            ret.key("ts").value(ts);
            CollectionUtil.putIfNotEmpty(ret, "event_type", eType);
            CollectionUtil.putIfNotEmpty(ret, "n", eName);
            CollectionUtil.putIfNotEmpty(ret, "st1", st1);
            CollectionUtil.putIfNotEmpty(ret, "st2", st2);
            CollectionUtil.putIfNotEmpty(ret, "st3", st3);
            if (includeI) 
            {
                CollectionUtil.putIfNotEmpty(ret, "i", evtSource);  // event source
            }
            // Strings are skipped when empty and other values when null, e.g. v = 250L writes
            // "v":250 while v = "" writes nothing.
            if (v instanceof String) {
                CollectionUtil.putIfNotEmpty(ret, "v", (String)v);
            } else {
                CollectionUtil.putIfNotNull(ret, "v", v);
            }
            if (l instanceof String) {
                CollectionUtil.putIfNotEmpty(ret, "l", (String)l);
            } else {
                CollectionUtil.putIfNotNull(ret, "l", l);
            }
            // Custom data goes under a single json_data key and only when non-empty.
            if (data != null && !CollectionUtil.isEmpty(data)) {
                ret.key("json_data");
                CollectionUtil.writeSanitizedMap(ret, data);
            }
            final String[] extra = mExtraFields.get(eType);
            if (extra != null) {
                for (int i = 0, len = extra.length; i < len; i += 2) {
                    ret.key(extra[i]).value(extra[i+1]);
                }
            }
            return ret;
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Identity fields are filled in at finish time on the looper, so they reflect the device,
     * revid and session current when the message is handled.
     */
    private void unsync_endJsonEvent(final JSONStringer json, final String mut_userId) throws JSONException {
        CollectionUtil.putIfNotEmpty(json, "s", getAnalyticsDeviceIdentifier());
        CollectionUtil.putIfNotEmpty(json, "revid", getRevenueIdentifier());
        CollectionUtil.putIfNotEmpty(json, "uid", mut_userId);
        CollectionUtil.putIfNotEmpty(json, "sess_id", getSessionIdentifier());
        json.endObject();
    }

    /**
     * Uses the current player ID as "uid".
     */
    private void unsync_endJsonEventAndLog(final IRecordStream recordStream, final String streamName, final JSONStringer json) {
        unsync_endJsonEventAndLog(recordStream, streamName, json, mut_userId);
    }

    private void unsync_endJsonEventAndLog(final IRecordStream recordStream, final String streamName, final JSONStringer json,
                                           final String mut_userId) {
        final String jsonString;
        try {
            unsync_endJsonEvent(json, mut_userId);
            jsonString = json.toString();
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
        recordStream.saveRecord(streamName, jsonString);
    }

    /**
     * Starts and finishes an SDK-sourced event in one step and writes it to the analytics stream
     * without flushing.
     */
    private void unsync_doLogEvent(final String eType, final String eName, final String st1, final String st2,
                                   final String st3, final Long v, final Long l, final Map<String, ?> data) {
        final JSONStringer json = beginJsonEvent(eType, eName, st1, st2, st3, v, l, data, LOG_EVENT_SOURCE_SDK);
        unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
    }

    private void unsync_logGeoInfoAsync(final URL baseURL) {
        final String urlString;

        final String s = getAnalyticsDeviceIdentifier();
        final String revId = getRevenueIdentifier();

        // Only non-empty identifiers are added as query parameters.
        final Uri.Builder b = Uri.parse(baseURL.toString()).buildUpon();
        if (!TextUtils.isEmpty(s)) {
            b.appendQueryParameter("s", s);
        }
        if (!TextUtils.isEmpty(mut_userId)) {
            b.appendQueryParameter("playerId", mut_userId);
        }
        if (!TextUtils.isEmpty(mAppName)) {
            b.appendQueryParameter("gameName", mAppName);
        }
        if (!TextUtils.isEmpty(revId)) {
            b.appendQueryParameter("revId", revId);
        }
        if (!TextUtils.isEmpty(mPPSAppName)) {
            b.appendQueryParameter("gameId", mPPSAppName);
        }
        urlString = b.build().toString();

        final URL url;
        try {
            url = new URL(urlString);
        } catch (final MalformedURLException ex) {
            throw Common.propagate(ex);
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection c = null;
                try {
                    c = (HttpsURLConnection)url.openConnection();
                    configureConnection(c);
                    c.connect();

                    final String resp = readBodyAsString(c);
                    final Map<String, Object> dict = CollectionUtil.parseJsonObject(resp);
                    // A response missing either key throws, which lands in the generic catch and
                    // leaves the stored location unchanged.
                    final String ipaddress = dict.get("ipaddress").toString();
                    final String isocode = dict.get("isocode").toString();

                    // The IP address is also kept in StringStore, where sendDataToCacheService
                    // reads it.
                    StringStore.set(StringStore.Key.LOCATION_IP_ADDRESS, ipaddress);
                    StringStore.set(StringStore.Key.LOCATION_ISO_CODE, isocode);

                    mGeoLocation.set(new GeoLocation(ipaddress, isocode));
                    mLog.i("GeoLocation", "IP", ipaddress, "Country", isocode);
                    mLog.i("HTTP.GEO_PUBLISH.OK", "url", url);
                } catch (final IOException e) {
                    final UnknownHostException uh = Common.unknownHostCause(e);
                    // Unknown-host failures, such as when offline, are logged at info level; other
                    // I/O failures as errors.
                    if (uh != null) {
                        mLog.i("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", uh.getMessage());
                    } else {
                        mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", e);
                    }
                } catch (final Exception e) {
                    mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", e);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Fetches a session ID on the executor; the answer counts only with HTTP 200 and a body
     * status.code of 2000, and unless discarded the ID is posted back as MESSAGE_SET_SESSION_ID.
     */
    private void unsync_sessionID(final String deviceID, final boolean discardResults) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection c = null;
                URL url = null;
                try {
                    url = buildSessionIDURL(deviceID);
                    c = (HttpsURLConnection) url.openConnection();
                    configureConnection(c);
                    c.connect();
                    final int httpCode = c.getResponseCode();
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", "status: " + httpCode);
                        return;
                    }
                    final String response = readBodyAsString(c);
                    final Map<String, Object> config = CollectionUtil.parseJsonObject(response);
                    final long statusCode = ConfigUtil.getLong(config, "status.code");
                    if (statusCode != 2000) {
                        final String m = ConfigUtil.getString(config, "status.errorMessage");
                        mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "status.code", statusCode, "e", m);
                        return;
                    }
                    mLog.v("HTTP.GET_SESSION.OK", "url", url);
                    if (!discardResults) {
                        final String sessionID = ConfigUtil.getString(config, "data.sessionId");
                        // The ID is applied on the looper, which drops it if the app has gone to
                        // the background.
                        sendMessage(obtainMessage(MESSAGE_SET_SESSION_ID, sessionID));
                    }
                } catch (final IOException e) {
                    final UnknownHostException uh = Common.unknownHostCause(e);
                    if (uh != null) {
                        mLog.i("HTTP.GET_SESSION.ERROR", "url", url, "e", uh.getMessage());
                    } else {
                        mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", e);
                    }
                } catch (final Exception e) {
                    mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", e);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        });
    }

    private void unsync_scheduleHeartbeat() {
        // Removing first keeps at most one heartbeat pending, even when a resume starts a new one.
        removeMessages(MESSAGE_HEARTBEAT);
        sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
    }

    private void unsync_heartbeat() {
        // A "pgr" event carries no fields beyond the common extras and identity fields.
        unsync_doLogEvent("pgr", null, null, null, null, null, null, null);
        unsync_scheduleHeartbeat();
        unsync_flushNow();
    }

    private void unsync_flushNow() {
        // Flushes the PPS stream before the analytics stream.
        mPPSRecordStream.flush();
        mAnalyticsRecordStream.flush();
    }

    private void unsync_sessionIDStart(final String deviceID) {
        unsync_sessionID(deviceID, false);
        // Removing first keeps at most one poll pending when sessions restart.
        removeMessages(MESSAGE_SESSION_ID);
        sendEmptyMessageDelayed(MESSAGE_SESSION_ID, SESSION_ID_PERIOD_MS);
    }

    /**
     * Sends player attributes only when a user ID is given and device attributes only when
     * logPSDevice is set, then flushes the PPS stream once for all of them.
     */
    private void unsync_logDefaultSegmentationValues(final String mut_userId, final Map<String, Object> runtimeConfig, boolean logPSDevice) {
        boolean shouldSetUserAttributes = !TextUtils.isEmpty(mut_userId);
        Long installTimestamp = getFirstInstallTime();

        if (shouldSetUserAttributes) {
            unsync_doUpdatePSValue(mut_userId,
                                   false,
                                   "AndroidPlayer", null, "bool", "true", "insert");
            unsync_doUpdatePSValue(mut_userId,
                                   false,
                                   "AppVersion", null, "version",
                                   ConfigUtil.getString(runtimeConfig, "applicationVersion"),
                                   "upsert");
            if (installTimestamp != null) {
                unsync_doUpdatePSValue(mut_userId, false, "installTimestamp", null, "timestamp", String.valueOf(installTimestamp), "insert");
            }
        }

        if (logPSDevice) {
            unsync_doUpdatePSValue(mut_userId, true, "deviceMake", null, 
                                   "string", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"), "upsert");
            unsync_doUpdatePSValue(mut_userId, true, "deviceModel", null, 
                                   "string", ConfigUtil.getString(runtimeConfig, "deviceModel"), "upsert");
            unsync_doUpdatePSValue(mut_userId, true, "deviceOS", null, "string", ConfigUtil.getString(runtimeConfig, "osVersion"), "upsert");
            unsync_doUpdatePSValue(mut_userId, true, "deviceCarrier", null, "string", ConfigUtil.getString(runtimeConfig, "carrierName"), "upsert");
            unsync_doUpdatePSValue(mut_userId, true, "deviceAppVersion", null, "version", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");
            
            if (installTimestamp != null) {
                unsync_doUpdatePSValue(mut_userId, true, "deviceInstallTimestamp", null, "timestamp", String.valueOf(installTimestamp), "insert");
            }
            
            Long launchTimestamp = unsync_getLastLaunchTime();
            
            if (launchTimestamp != null) {
                unsync_doUpdatePSValue(mut_userId, true, "deviceLastLaunchTimestamp", null, "timestamp", String.valueOf(launchTimestamp), "upsert");
            }
        }

        mPPSRecordStream.flush();
    }

    private Long getFirstInstallTime() {
        try {
            PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
            // Package install time in whole seconds; null if the package lookup fails.
            return packageInfo.firstInstallTime / DateUtils.SECOND_IN_MILLIS;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private Long unsync_getLastLaunchTime() {
        Long launchTimestamp = null;
        // Null when no launch was recorded yet, so the device attribute is skipped.
        if (mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP)) {
            launchTimestamp = mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0);
        }
        return launchTimestamp;
    }

    private void unsync_cacheLaunchTime() {
        long launchTimestamp = timestampSec();
        mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, launchTimestamp).apply();
    }

    private void sendDataToCacheService() {
        // Without a cache service nothing is sent; destroy clears it.
        if ( mCacheService == null) {
            return;
        }
        // Pushes the current device, app, player, revid and session IDs and the cached IP address
        // together.
        mCacheService.putData(
            getAnalyticsDeviceIdentifier(),
            getAnalyticsApplicationName(),
            mut_userId,
            getRevenueIdentifier(),
            getSessionIdentifier(),
            StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS));
    }

    /**
     * Carries a started property update and the user and scope needed to finish it on the looper.
     */
    private static class PSValueUpdate {
        public final JSONStringer json;
        public final String userID;
        public final boolean isDeviceValue;

        public PSValueUpdate(final JSONStringer json, final String userID, final boolean isDeviceValue) {
            this.json = json;
            this.userID = userID;
            this.isDeviceValue = isDeviceValue;
        }
    }

    /**
     * Wraps a started glu_id event for MESSAGE_GLUID_ADD_IDENTITY.
     */
    private static class GluIDAddIdentity {
        public final JSONStringer json;

        public GluIDAddIdentity(final JSONStringer json) {
            this.json = json;
        }
    }

    /**
     * Pairs a started event with the GCS user ID that replaces the player ID as its "uid".
     */
    private static class LogEventWithGCSUser {
        public final JSONStringer json;
        public final String userID;

        public LogEventWithGCSUser(final JSONStringer json, final String userID) {
            this.json = json;
            this.userID = userID;
        }
    }

}
