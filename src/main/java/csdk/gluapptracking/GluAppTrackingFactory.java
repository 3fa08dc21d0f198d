/*
 * Builds the app-tracking facade from a JSON config in two stages. createAppTracking parses the
 * config and hands back a queuing wrapper at once. Then, either through a config request over the
 * event bus or straight away, a background thread builds the real implementation and passes it to
 * the wrapper with delegateTo. doCreateAppTracking reads the flags, creates the Singular and
 * Firebase backends, collects the privacy-status handlers that the Singular setup adds to, and
 * wraps all of it in an AppTrackingImpl subscribed to the bus. A failure in that build destroys
 * the wrapper and is rethrown on the background thread.
 */
package csdk.gluapptracking;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.singular.sdk.Singular;

import csdk.gluapptracking.eventbus.GluAppTrackingConfigEventHandler;
import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluFirebase;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.impl.QueuingAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction3;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluAppTrackingFactory {
    public GluAppTrackingFactory(final Activity activity) {
        // A null activity is rejected here because the Singular backend and AppTrackingImpl are
        // both built from it later.
        Common.require(activity != null, "activity == null");
        mActivity = activity;
        YLoggers.sdkVersion(mLog, "GluAppTracking", "4.3.0-566dd05");
    }

    public IGluAppTracking createAppTracking(final String jsonConfig, final Map<String, Object> runtimeConfig) {
        // Returned before any backend exists; its real delegate is set later from a background
        // thread by doCreateQueuingAppTracking.
        final QueuingAppTracking ret = new QueuingAppTracking();

        // Handed to the config event handler as the callback for a config update; source only
        // labels the log entry, and the config it receives is parsed again from JSON.
        final IAction3<String, String, Map<String, Object>> initFn =
                new IAction3<String, String, Map<String, Object>>() {
                    @Override
                    public void apply(final String jsonConfig,
                                      final String source,
                                      final Map<String, Object> runtimeConfig) {
                        mLog.d("CONFIG.RECONFIGURE",
                                "sdk", "gluAppTracking",
                                "source", source != null ? source.toUpperCase(Locale.US) : null);

                        //Parse and create off the calling thread
                        new Thread() {
                            @Override
                            public void run() {
                                final Map<String, Object> config;
                                // Parse errors here are thrown on the new thread, not to the
                                // caller of createAppTracking.
                                try {
                                    config = JsonUtil.parseJsonObject(jsonConfig);
                                } catch (final JSONException e) {
                                    throw Common.propagate(e);
                                }
                                doCreateQueuingAppTracking(ret, config, runtimeConfig);
                            }
                        }.start();
                    }
                };

        final Map<String, Object> config;
        final String s;
        // The initial config is parsed on the calling thread, so malformed JSON makes
        // createAppTracking itself fail; s is the parsed map serialized back to JSON for the
        // config request.
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
            s = JsonUtil.toJson(config);
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }

        final boolean configUpdateDisabled = ConfigUtil.getBoolean(config,
                "csdk.gluAppTracking.disabled.configUpdate",
                false);
        // Converts seconds to milliseconds, dropping any fraction of a millisecond: the default
        // 5.0 gives 5000 and 2.5 gives 2500.
        final long timeoutMS = (long) (1000.0 * ConfigUtil.getDouble(config,
                "csdk.gluAppTracking.configUpdate.timeoutInSec",
                5.0));

        final GluEventBus gluEventBus = eventBus(config);

        //Request the config over the event bus when possible, otherwise create directly on a new thread
        if (gluEventBus.isConnected() && !configUpdateDisabled) {
            final GluAppTrackingConfigEventHandler eh =
                    GluAppTrackingConfigEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, initFn, s,
                            runtimeConfig);
            eh.requestConfig(timeoutMS);
        } else {
            // Reached when the bus is disabled or not connected, or when config updates are
            // switched off; the source tag in the log marks this path.
            mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", "APP-NO-EB");
            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAppTracking(ret, config, runtimeConfig);
                }
            }.start();
        }

        return ret;
    }

    /**
     * Runs on a background thread. If building fails, the wrapper already returned to the app is
     * destroyed before the exception is rethrown, so it is torn down rather than left without a
     * delegate.
     */
    private void doCreateQueuingAppTracking(final QueuingAppTracking appTracking,
                                            final Map<String, Object> config,
                                            final Map<String, Object> runtimeConfig) {
        try {
            appTracking.delegateTo(doCreateAppTracking(config, runtimeConfig));
        } catch (final RuntimeException e) {
            appTracking.destroy();
            throw Common.propagate(e);
        }
    }

    private IGluAppTracking doCreateAppTracking(final Map<String, Object> config,
                                                final Map<String, Object> runtimeConfig) {
        // The master switch returns a no-op implementation before any backend, bus subscription or
        // privacy handler is set up.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking")) {
            YLoggers.sdkConfiguration(mLog, "gluAppTracking", "enabled", false);
            return new DummyAppTracking();
        }

        // debug.all in the SDK section overrides the top-level build.development flag; with
        // debug.all absent and build.development true, isDebug is true.
        final boolean isDebug = ConfigUtil.getBoolean(configSdk(config),
                "debug.all",
                ConfigUtil.getBoolean(config, "build.development"));

        final boolean disableCustomPrivacyFlags =
                ConfigUtil.getBoolean(configSdk(config),
                        "disabled.customPrivacyFlags",
                        false);

        // gdprApplies and hasConsent come from debug keys that default to false, and the other
        // privacy flags start false; this is the status the Singular updater is first applied
        // with.
        final boolean gdprApplies = ConfigUtil.getBoolean(configSdk(config),
                "debug.gdprApplies",
                false);

        final boolean hasConsent = ConfigUtil.getBoolean(configSdk(config),
                "debug.hasConsent",
                false);

        // Filled by createSingular and then handed to AppTrackingImpl, so the backends must be
        // created before the implementation below.
        final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers = new ArrayList<>();

        final PrivacyStatus privacyStatus = new PrivacyStatus(gdprApplies, hasConsent, false,
                false, false, false, false);

        final GluEventBus gluEventBus = eventBus(config);

        //Create available implementations
        final IGluAppTracking singular = createSingular(mActivity, config, isDebug, privacyStatus, privacyStatusUpdateHandlers, gluEventBus,
                runtimeConfig);
        final IGluAppTracking firebase = createFirebase(config);


        //Create map of implementations
        final Map<String, IGluAppTracking> handlers = Common.createMap();
        // The map keys name each backend; a null instance is left out instead of stored.
        putIfNotNull(handlers, "singular", singular);
        putIfNotNull(handlers, "firebase", firebase);


        // The order is: construct, subscribe on the global token, then init with the returned
        // handler.
        final AppTrackingImpl impl = new AppTrackingImpl(mActivity, handlers, privacyStatusUpdateHandlers,
                disableCustomPrivacyFlags);
        final GluAppTrackingEventHandler eh =
                GluAppTrackingEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, impl);
        impl.init(eh);

        return impl;
    }

    /**
     * Turning the bus off in config selects the disconnected bus; the chosen bus's isConnected
     * result then decides both the config request path and the revenue event hooks.
     */
    private static GluEventBus eventBus(final Map<String, Object> config) {
        final boolean eventBusDisabled = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eventBus",
                false);

        return eventBusDisabled ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * Returns the SDK-specific section of the config.
     */
    private static Map<String, Object> configSdk(final Map<String, Object> config) {
        return ConfigUtil.getMap(config, "csdk.gluAppTracking");
    }

    /**
     * Reads the nested "disabled" map inside the SDK section; createSingular checks its "singular"
     * key.
     */
    private static Map<String, Object> configDisabled(final Map<String, Object> config) {
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    private static void putIfNotNull(final Map<String, IGluAppTracking> handlers,
                                     final String sdk,
                                     final IGluAppTracking sdkInstance) {
        if (sdkInstance != null) {
            handlers.put(sdk, sdkInstance);
        }
    }

    private IGluAppTracking createFirebase(final Map<String, Object> config) {
        final List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.firebase.eventExclusionList");

        return new GluFirebase(eventExclusionList);
    }

    private IGluAppTracking createSingular(final Activity activity,
                                           final Map<String, Object> config,
                                           final boolean isDebug,
                                           final PrivacyStatus privacyStatus,
                                           final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers,
                                           final GluEventBus eventbus,
                                           final Map<String, Object> runtimeConfig) {
        final Map<String, Object> disabled = configDisabled(config);
        // Singular requires API level 14 or later; older devices get a no-op below.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        boolean sendRevID = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.singular.sendRevID", false);
        final String apiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
        final String apiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");
        final String notificationService = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.notificationService");
        final List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.singular.eventExclusionList");
        // These "disabled" flags default to true, so each revenue feature is off unless config
        // sets its flag to false: with trackAdRevenue absent, getBoolean returns true and
        // shouldLogAdRevenue is false.
        final boolean shouldLogAdRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackAdRevenue", true);
        final boolean shouldLogZeroRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackZeroRevenue", true);
        // Unlike the revenue flags, these default to false, so sending the user ID and taking it
        // from runtime config are on unless disabled.
        boolean sendUserID = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.sendUserID", false);
        final boolean setUIDFromRTConf = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.setUIDFromRTConf", false);
        final String iapReceiptEnvironment = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.iapValidation.receiptEnvironment", "PROD");
        final String iapValidationEndpoint = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.iapValidation.endpoint", "https://iap-validation.example/gvs");
        final boolean shouldTrackIapRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackIapRevenue", true);
        final boolean shouldTrackWebStoreRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackWebStoreRevenue", true);
        final boolean shouldTrackOfferWallRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackOfferWallRevenue", true);
        final boolean shouldReportRevenueInUSD = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.reportRevenueInUSD", true);
        String userID = "";
        // userID stays empty when the runtime-config source is turned off or the key is absent;
        // Singular is still set up with that empty value.
        if (setUIDFromRTConf) {
            userID = ConfigUtil.getString(runtimeConfig, "userIdentifier", "");
            if (TextUtils.isEmpty(userID)) {
                mLog.w("SINGULAR.INIT", null, null, "Missing 'userIdentifier' in runtime config. Singular will be initialized with empty userID", true);
            }
        }
        // Sending the user ID takes precedence: with both enabled, sendRevID ends up false.
        if (sendUserID) {
            sendRevID = false;
        }
        // On by default; when on, losing targeted-marketing permission stops all Singular tracking
        // in the updater below.
        final boolean eaTargetedMarketingStopsTracking = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eaTargetedMarketingStopsTracking", false);

        // The disable and API checks run before key validation, so a disabled or unsupported setup
        // needs no API key, secret or notification service.
        if (ConfigUtil.getBoolean(disabled, "singular")) {
            YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", false);
            return new DummyAppTracking();
        }

        if (!apiEnabled) {
            YLoggers.sdkConfiguration(mLog, "singular",
                    "l", "gluAppTracking",
                    "enabled", false,
                    "DISABLE", "API",
                    "v", Build.VERSION.SDK_INT);
            return new DummyAppTracking();
        }

        // A missing required value throws IllegalArgumentException, which
        // doCreateQueuingAppTracking catches as a RuntimeException and handles by destroying the
        // wrapper.
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Singular API key is null or empty.");
        }

        if (TextUtils.isEmpty(apiSecret)) {
            throw new IllegalArgumentException("Singular API secret is null or empty.");
        }

        if (TextUtils.isEmpty(notificationService)) {
            throw new IllegalArgumentException("Notification service is null or empty.");
        }

        final GluSingular ret = new GluSingular(activity, apiKey, apiSecret, isDebug, sendRevID, notificationService,
                eventExclusionList, shouldLogAdRevenue, shouldLogZeroRevenue, sendUserID, userID,
                iapReceiptEnvironment, iapValidationEndpoint, shouldTrackIapRevenue, shouldTrackWebStoreRevenue, shouldTrackOfferWallRevenue, shouldReportRevenueInUSD);
        YLoggers.sdkConfiguration(mLog, "singular",
                "l", "gluAppTracking",
                "enabled", true);

        // Tracking is stopped for an under-age or teen user, or when the marketing check is on and
        // eaTargetedMarketing is false; otherwise tracking is resumed if it had been stopped.
        final IAction1<PrivacyStatus> singularPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus privacyStatus) {
                if (privacyStatus.underAgeUser || privacyStatus.teen ||
                        ( eaTargetedMarketingStopsTracking && !privacyStatus.eaTargetedMarketing) ) {
                    Singular.stopAllTracking();
                }
                else {
                    if(Singular.isAllTrackingStopped()) {
                        Singular.resumeAllTracking();
                    }
                }
                // Under GDPR, data sharing is limited unless there is consent, and consent also
                // opts the user in.
                if(privacyStatus.gdprApplies) {
                    boolean optOut = !privacyStatus.hasConsent;
                    Singular.limitDataSharing(optOut);
                    if(privacyStatus.hasConsent) {
                        Singular.trackingOptIn();
                    }
                }
                if (isDebug) {
                    mLog.d("SINGULAR.PRIVACY.GDPR", null,null,
                            "gdprApplies", privacyStatus.gdprApplies);
                    mLog.d("SINGULAR.PRIVACY.GDPR", null,null,
                            "limitDataSharing", Singular.getLimitDataSharing());
                }
                // Runs after the GDPR step, so when both apply, the CCPA opt-out decides the final
                // limit: GDPR without consent sets it true, then CCPA with ccpaOptOut false sets
                // it false.
                if (privacyStatus.ccpaApplies) {
                    Singular.limitDataSharing(privacyStatus.ccpaOptOut);
                }
                if (isDebug) {
                    mLog.d("SINGULAR.PRIVACY.CCPA", null,null,
                            "ccpaApplies", privacyStatus.ccpaApplies);
                    mLog.d("SINGULAR.PRIVACY.CCPA", null,null,
                            "limitDataSharing", Singular.getLimitDataSharing());
                }
            }
        };
        // Appended to the list that doCreateAppTracking passes to AppTrackingImpl, and applied once
        // with the starting status.
        privacyStatusUpdateHandlers.add(singularPrivacyStatusUpdater);
        singularPrivacyStatusUpdater.apply(privacyStatus);

        // Revenue and in-app purchase hooks are attached only when their feature is on and the bus
        // is connected.
        if (shouldLogAdRevenue &&
                eventbus.isConnected()) {
            ret.handleAdRevenueEvents(eventbus);
        }

        if (shouldTrackIapRevenue &&
                eventbus.isConnected()) {
            ret.handleIAPEvents(eventbus);
        }

        return ret;
    }

    /**
     * One logger per class, shared by the background builds and the privacy updater.
     */
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Activity mActivity;
}
