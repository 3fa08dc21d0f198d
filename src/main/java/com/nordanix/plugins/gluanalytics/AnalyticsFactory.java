/*
 * Builds an Analytics facade from a JSON app config and a runtime map. If the config disables
 * GluAnalytics, the facade has no implementations and a callback that does nothing. Otherwise
 * createAnalytics assembles the implementations (the GluAnalytics core, plus an optional
 * SharedPreferences one), picks the parameter getter and event buses, and calls init with the
 * event handler. createGluAnalyticsImpl reads the "csdk.gluAnalytics" submap, checks the AWS,
 * environment and directory settings, and builds three Kinesis record streams on static loopers
 * shared by every factory in the process. Firebase initialization runs last, either at once with
 * the app config or once a config is requested over the GluEventBus.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.ConfigGetterEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;

public class AnalyticsFactory
{
	/**
	 * Logger tagged with the runtime class; it is used by the constructor and by the reconfigure
	 * callback in createAnalytics.
	 */
	private final YLogger mLog = YLogger.create(getClass());

	//---------------- Shared Objects ----------------------------
	private final Context mApplicationContext;
	/**
	 * Static loopers, one for each record stream, created once for the process and shared by all
	 * factories; the random UUID suffix keeps their thread names distinct. sSharedLooper is also
	 * handed to GluAnalytics itself.
	 */
	private static final Looper sSharedLooper = Common.createLooper("glu-analytics-" + UUID.randomUUID());
	private static final Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-" + UUID.randomUUID());
	private static final Looper sSharedLooperGluID = Common.createLooper("glu-analytics-gluid-" + UUID.randomUUID());

	/**
	 * Counter stored in the GluAnalytics shared preferences that tracks app launches between
	 * production performance samples.
	 */
	private static final String SPKEY_APP_LAUNCH_TICK = "AppLaunchSampleTick";

	//------------------------------------------------------------

	// this a bit of little type promotion hack.
	// substitutes AnalyticsParameterGetters with do-nothing class.
	private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {
		@Override
		public String getAnalyticsDeviceIdentifier() { return null; }

		@Override
		public String getAnalyticsApplicationName() { return null; }

		@Override
		public String getAnalyticsEnvironment() { return null;}
		
		@Override
		public String getRevenueIdentifier() { return null; }

		@Override
		public String getSessionIdentifier() { return null; }

		@Override
		public Map<String, Object> getCustomProperties() { return null; }
	}
	//------------------------------------------------------------


	public AnalyticsFactory(Context context) 
	{
		// Only the application context is kept, so the factory holds no reference to an Activity
		// passed in.
		Common.require(context != null, "context == null");
		mApplicationContext = context.getApplicationContext();
		mLog.i("SDK.VERSION", "n", "GluAnalytics", "v", "7.0.4-20cd20d");
	}

	public Analytics createAnalytics(String jsonConfig, Map<String, Object> runtimeConfig)
	{
		// A null config is rejected up front; a malformed one fails in parseJsonObject, and the
		// JSONException is rethrown unchecked through Common.propagate.
		Common.require(jsonConfig != null, "jsonConfig can't be null.");

		Map<String, Object> config;
		String jsonConfigNormalized;

		try {
			config = CollectionUtil.parseJsonObject(jsonConfig);
			// Re-serializing the parsed map gives a normalized form of the app config, which is
			// later handed to the config event handler.
			jsonConfigNormalized = JsonUtil.toJson(config);
		} catch (JSONException e) {
			throw Common.propagate(e);
		}

		boolean glukaDisabled = ConfigUtil.getBoolean(config, "csdk.disabled.gluAnalytics");
		// Disabled path: there are no implementations and the callback does nothing. Event bus,
		// string store and config updates are all skipped, and the firebase init still runs with
		// null arguments; the context is kept for the lifecycle callbacks that init registers.
		if (glukaDisabled) {
		    Analytics analytics = new Analytics(
		            Collections.<IAnalytics>emptyList(),
		            new DummyAnalyticsParametersGetters(),
                    null,
                    mApplicationContext
            );
		    analytics.init(new IAnalyticsCallback() {
                @Override
                public void onInit(String s, String source, String revID, String gaid, String androidId, String appSetId) {
                    // do nothing
                }
                @Override
                public void onDestroy() {
                    // do nothing
                }
                @Override
                public void onUserIdChanged(String uid, String revID) {
                    // do nothing
                }
                @Override
                public void recordAnalyticsRequest(String assoc, String name, String mapKey, String fullType, String val, String op, String reqId) {
                    // do nothing
                }
                @Override
                public void onUpdateSessionId() {
                    // do nothing
                }
                @Override
				public void internalTargetedAdsChanged(boolean internalTargetedAds) {
					// do nothing
				}
                @Override
                public void setPushToken(final String pushNotificationsToken) {
                    // do nothing
                }
            });
            analytics.internal_firebaseInitialize(null, null);
            return analytics;
        }

		StringStore.init();
		// Defaults to false, so the shared GluEventBus is used unless the config turns it off.
		boolean isEventBusDisabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.eventBus", false);

		GluEventBus eventBus = isEventBusDisabled ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
		// Device and app defaults are built from the context first, then the caller's
		// runtimeConfig entries are merged over them.
		Map<String, Object> mergedRuntimeConfig = AnalyticsData.buildDefault(mApplicationContext);
		CollectionUtil.putAll(mergedRuntimeConfig, runtimeConfig);

		List<IAnalytics> analyticsImpls = new ArrayList<>();
		IAnalytics gluAnalytics = createGluAnalyticsImpl(config, mergedRuntimeConfig, eventBus);

		// The GluAnalytics core is always the first implementation in the list.
		analyticsImpls.add(gluAnalytics);

		boolean isSharedPreferencesAnalyticsEnabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled");
		// When enabled, a second implementation writes into the "glushared" preferences file next
		// to the core one.
		if (isSharedPreferencesAnalyticsEnabled) {
			SharedPreferences prefs = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
			IAnalytics spAnalytics = new SharedPreferencesAnalytics(mApplicationContext, prefs);
			analyticsImpls.add(spAnalytics);
		}

		IAnalyticsParametersGetter analyticsParameterGetter;
		// The core implementation supplies parameters if it implements the getter interface;
		// otherwise every parameter reads as null through the dummy.
		if (gluAnalytics instanceof IAnalyticsParametersGetter) {
			analyticsParameterGetter = (IAnalyticsParametersGetter) gluAnalytics;
		}
        else {
            analyticsParameterGetter = new DummyAnalyticsParametersGetters();
        }

		EventBus generalEventBus;
		// The general event bus falls back to a no-op bus when LocalBroadcastManager is
		// unavailable.
		if (LocalBroadcastManagerEventBus.isSupported())
			generalEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
		else
			generalEventBus = DummyEventBus.INSTANCE;

		Analytics analytics = new Analytics(
				analyticsImpls
				, analyticsParameterGetter
				, generalEventBus
				, mApplicationContext
		);

		// The handler is subscribed under the global token and then passed to init as the
		// callback, so bus events reach analytics before any Firebase setup. It also carries the
		// revenue SDK version read from assets.
		GluAnalyticsEventHandler analyticsEventHandler = GluAnalyticsEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, analytics, getRevSDKVersion(mApplicationContext));
		analytics.init(analyticsEventHandler);

		boolean isConfigUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.configUpdate", false);
		// The timeout is given in seconds and converted to milliseconds, so the default of 3.0
		// gives 3000 ms and 1.5 would give 1500 ms.
		long timeoutInMsec = (long)((1000.0) * ConfigUtil.getDouble(config, "csdk.gluAnalytics.configUpdate.timeoutInSec", 3.0));

		// initializes analytics with the received config, falling back to the app config
		IAction2<String, String> initFn = new IAction2<String, String>() {
			@Override
			public void apply(String jsonConfig, String source) {
				// The source string is logged in upper case, and a null source stays null.
				mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", source != null ? source.toUpperCase(Locale.US) : null);
				Map<String, Object> config_ = null;
				try {
					config_ = CollectionUtil.parseJsonObject(jsonConfig);
				} catch (JSONException e) {
					throw Common.propagate(e);
				}
				// If the received JSON parses to null, Firebase is initialized with the app's own
				// parsed config.
				if (config_ != null)
					analytics.internal_firebaseInitialize(config_, analyticsEventHandler);
				else 
					analytics.internal_firebaseInitialize(config, analyticsEventHandler);
			}
		};

		// A DISCONNECTED bus (event bus disabled) or a disabled config update initializes at once
		// with the app config. Otherwise the config is requested over the bus, and initFn runs
		// with whatever config and source come back.
		if (!eventBus.isConnected() || isConfigUpdateDisabled) {
			mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", "APP-NO-EB");
			analytics.internal_firebaseInitialize(config, analyticsEventHandler);
		}
		else {
			ConfigGetterEventHandler gluAnalyticsConfigEventHandler = ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, initFn, jsonConfigNormalized);
			gluAnalyticsConfigEventHandler.requestConfig(timeoutInMsec);
		}

		return analytics;
	}

	/**
	 * Reads every GluAnalytics setting from the "csdk.gluAnalytics" submap and a few top-level
	 * flags, checks them, then builds the record streams, the performance sampler and the optional
	 * cache service and passes them all to the GluAnalytics constructor. Any failed check throws,
	 * so no analytics is created.
	 */
	private IAnalytics createGluAnalyticsImpl(Map<String, Object> config, Map<String, Object> runtimeConfig, GluEventBus eventBus)
	{
		Map<String, Object> gluAnalyticsConfig = ConfigUtil.getMap(config, "csdk.gluAnalytics");
		final String applicationName = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.applicationName");
		// The application name has no default, so an absent or empty value fails here.
		Common.require(!TextUtils.isEmpty(applicationName), "GluAnalytics applicationName can't be empty.");
		// By default a limit of 3 is used.
		final long sessionLimitOrphanEvent = ConfigUtil.getLong(gluAnalyticsConfig, "gluAnalytics.sessionLimitOrphanEvent", 3);

		@SuppressWarnings("unchecked")
		List<Object> criticalEvents = ConfigUtil.getList(gluAnalyticsConfig, "gluAnalytics.criticalEvents", null);

		// These defaults apply only when the keys are absent. Because all of them are non-empty,
		// the check below fails only for values the config sets explicitly empty.
		final String accountIdDefault = "YOUR_AWS_ACCOUNT_ID";
		final String identityPoolIdDefault = "us-east-1:YOUR_IDENTITY_POOL_ID";
		final String unauthenticatedRoleArnDefault = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE";
		AwsProperties awsProps = new AwsProperties(
				ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.accountId", accountIdDefault)
				, ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.identityPoolId", identityPoolIdDefault)
				, ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.unauthRoleArn", unauthenticatedRoleArnDefault)
				, ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.authRoleArn", null)
				, ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.region", "us-east-1")
		);
		// authRoleArn defaults to null and is the one AWS property that is not checked.
		Common.require(
				!TextUtils.isEmpty(awsProps.accountId)
				&& !TextUtils.isEmpty(awsProps.identityPoolId)
				&& !TextUtils.isEmpty(awsProps.unauthenticatedRoleArn)
				&& !TextUtils.isEmpty(awsProps.region)
				, "Some AWS properties are missing"
		);

		boolean developmentBuild = ConfigUtil.getBoolean(config, "build.development");
		// A development build defaults to "QA" and any other build defaults to "PROD". A
		// configured value other than these two throws below.
		String environment = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.environment", developmentBuild ? "QA" : "PROD");

		String defaultAnalyticsStreamName;
		String defaultPPSStreamName;
		String defaultGluIDStreamName;

		if (TextUtils.equals(environment, "PROD")) {
			defaultAnalyticsStreamName = "glu_mobile_kinesis_prod";
			defaultPPSStreamName = "revtech_pps_update_prod";
			defaultGluIDStreamName = "revtech_gluid_update_prod";
		}
		else if (TextUtils.equals(environment, "QA")) {
			defaultAnalyticsStreamName = "glu_mobile_kinesis_qa";
			defaultPPSStreamName = "revtech_pps_update_qa";
			defaultGluIDStreamName = "revtech_gluid_update_qa";
		}
		else {
			throw new IllegalArgumentException("unsupported environment: " + environment);
		}

		//-----------------------------
		final String kGeoURL_Default="https://geo.analytics.example/geoservice/v2/publishdetailed";
		String geoURL = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.geoPublish", kGeoURL_Default);
		final String kinesisStreamNameAnalytics = ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.kinesis.streamName", defaultAnalyticsStreamName);
		final String sharedPrefName = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.sharedPreferencesName", "glu-analytics");

		//-----------------------------
		String gluAnalyticsDirectory = ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.kinesis.directory", "glukinesis");
		// Converts megabytes to bytes, so the default of 5 gives 5 * 1048576 = 5242880. The value
		// is applied only to the PPS stream.
		long maxStorageSizeInBytes = 1024 * 1024 * ConfigUtil.getLong(gluAnalyticsConfig, "amazonAws.kinesis.maxStorageSizeInMB", 5);

		//-----------------------------
		final String sessionURL_Default="https://session.analytics.example";
		String sessionURL = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.sessionID", sessionURL_Default);

		//-----------------------------
		String playerProfileServiceStreamingName = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.kinesisStreamName", defaultPPSStreamName);
		// No default is given; an empty application id swaps the PPS stream for a dummy further
		// down.
		String playerProfileServiceApplicationId = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.applicationId", null);
		String playerProfileServiceMarketplace = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.marketplace", "GooglePlay");
		String playerProfileServiceDirectory = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.kinesisDirectory", "glukinesis-pps");
		// The PPS environment has its own default and does not follow the analytics environment.
		String playerProfileServiceEnvironment = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.environment", "PROD");

		//-----------------------------
		String gluIDStreamingName = ConfigUtil.getString(gluAnalyticsConfig, "gluID.kinesisStreamName", defaultGluIDStreamName);
		String gluIDDirectory = ConfigUtil.getString(gluAnalyticsConfig, "gluID.kinesisDirectory", "glukinesis-gluid");

		
		String buildTag = ConfigUtil.getString(config, "build.buildTag");

		URL geoURLparsed;
		try {
			// A bad geo URL turns into an IllegalArgumentException that keeps the parse error as
			// its cause.
			geoURLparsed = new URL(geoURL);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Failed to parse geo url", e);
		}

		// All three streams share one Cognito credential object built from the checked AWS
		// properties.
		KinesisSharedCognito sharedCognito = new KinesisSharedCognito(mApplicationContext, awsProps);

		// sanity check: each kinesis stream needs its own directory
		Common.require(!TextUtils.equals(gluAnalyticsDirectory, playerProfileServiceDirectory), "Kinesis directories must be different");
		Common.require(!TextUtils.equals(gluAnalyticsDirectory, gluIDDirectory), "Kinesis directories must be different");
		Common.require(!TextUtils.equals(playerProfileServiceDirectory, gluIDDirectory), "Kinesis directories must be different");

		// Each stream is given a label, its own static looper and its own storage directory.
		IRecordStream gluAnalyticsRecordStream = KinesisRecorderStream.create(mApplicationContext, "analytics", sSharedLooper, sharedCognito, gluAnalyticsDirectory);
		IRecordStream ppsRecordStream = KinesisRecorderStream.create(mApplicationContext, "pps", sSharedLooperPps, sharedCognito, playerProfileServiceDirectory);
		ppsRecordStream.setMaxStorageSize(maxStorageSizeInBytes);
		IRecordStream gluIDRecordStream = KinesisRecorderStream.create(mApplicationContext, "gluID", sSharedLooperGluID, sharedCognito, gluIDDirectory);

		final boolean disable_pps = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.playerProfileService", false);
		// The real PPS stream is replaced when the config disables it or has no application id.
		if (disable_pps || TextUtils.isEmpty(playerProfileServiceApplicationId))
			ppsRecordStream = new DummyRecorderStream();

		final boolean sendPenguinMTU = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.sendPenguinMTU", false);
		// The default is true, so the gluID stream is a dummy unless the config sets this flag to
		// false and the stream name is non-empty.
		final boolean disable_gluID = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.gluID", true);
		if (disable_gluID || TextUtils.isEmpty(gluIDStreamingName))
			gluIDRecordStream = new DummyRecorderStream();
		final boolean enableRevID = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.revID", false);

		SharedPreferences sharedPrefs = mApplicationContext.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

		// Counts as a first launch whenever the "appinstalled" flag is not stored as true in these
		// preferences.
		final boolean isFirstLaunch = !sharedPrefs.getBoolean("appinstalled", false);

		boolean hasVersionChanged = false;
		String previousVersion = sharedPrefs.getString("previousVersion", "");
		String currentVersion = ConfigUtil.getString(runtimeConfig, "applicationVersion");
		// A version change needs both versions present and different. On the very first run the
		// stored value is "", so the result stays false, and the current version is saved for the
		// next launch.
		if(!TextUtils.isEmpty(previousVersion) && !TextUtils.isEmpty(currentVersion) && !currentVersion.equals(previousVersion))
			hasVersionChanged = true;
		sharedPrefs.edit().putString("previousVersion",currentVersion).apply();
		double preinitTime = ConfigUtil.getDouble(runtimeConfig, "preInitTime", 0);
		//-----------------------------
		boolean disablePerformance = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.performance", false);
		// Stays a no-op sampler when performance is disabled or a production launch is not due for
		// a sample.
		IPerformance perf = new GluPerformanceDummy();
		if (!disablePerformance) {
			// Development builds sample every 1/30 s (about 0.033); production builds sample every
			// 1.0 s unless configured.
			double defSampleInterval = developmentBuild ? 1 / 30.0 : 1.0;
			double sampleInterval = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.sampleInterval", defSampleInterval);
			double targetFrameRate = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.targetFrameRate", 30.0);
			final long appLaunchInterval = ConfigUtil.getLong(config,"csdk.gluAnalytics.performance.intervalByAppLaunchProdOnly", 10);
			if(developmentBuild) {
				perf = new GluPerformance(mApplicationContext, sampleInterval, targetFrameRate, developmentBuild,preinitTime, isFirstLaunch,hasVersionChanged);
			}
			else{
				// in production builds performance is sampled only once every few app launches
				int sampleTick = sharedPrefs.getInt(SPKEY_APP_LAUNCH_TICK, 0);
				// With the default interval of 10, a stored tick of 0 resets to 1 and samples;
				// ticks 1 to 10 just count up to 11; tick 11 resets to 1 and samples again. So
				// sampling happens once every 11 launches.
				if(sampleTick != 0 && sampleTick <= appLaunchInterval) {
					sampleTick++;
				}
				else {
					sampleTick = 1;
					perf = new GluPerformance(mApplicationContext, sampleInterval, targetFrameRate, developmentBuild,preinitTime, isFirstLaunch, hasVersionChanged);
				}
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				sharedPrefsEditor.putInt(SPKEY_APP_LAUNCH_TICK, sampleTick);
				sharedPrefsEditor.apply();
			}

		}

		//-----------------------------
		boolean isGluAnalyticsConfig_disabledSetUIDFromRTConf = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.setUIDFromRTConf", true);
		boolean oneWayHashUID = false;
		// The arguments are positional and have to match the GluAnalytics constructor order.
		// Tomography is off unless its disable flag is false. The cache service is created only
		// when "disabled.cacheService", read from the submap, is false, and it has a timeout
		// default of 1500.
		GluAnalytics gluAnalytics = new GluAnalytics(
				mApplicationContext
				, sSharedLooper
				, applicationName
				, environment
				, buildTag
				, runtimeConfig
				, geoURLparsed
				, sessionURL
				, sharedPrefs
				, gluAnalyticsRecordStream
				, kinesisStreamNameAnalytics
				, ppsRecordStream
				, playerProfileServiceStreamingName
				, playerProfileServiceApplicationId
				, playerProfileServiceMarketplace
				, playerProfileServiceEnvironment
				, gluIDRecordStream
				, gluIDStreamingName
				, perf
				, sessionLimitOrphanEvent
				, enableRevID
				, !isGluAnalyticsConfig_disabledSetUIDFromRTConf
				, !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.tomography", true)
				, sendPenguinMTU
				, criticalEvents
				, !ConfigUtil.getBoolean(gluAnalyticsConfig, "disabled.cacheService", true)
				? new CacheService(
						mApplicationContext.getPackageName()
						, ConfigUtil.getString(gluAnalyticsConfig, "endpoint.cacheService", "https://cache.analytics.example/api/v1/putData")
						, ConfigUtil.getLong(gluAnalyticsConfig, "cacheService.timeoutInSec", 1500)
				)
				: null
				, oneWayHashUID
				, true
		);

		// Pinpoint is enabled on the same GluEventBus that createAnalytics picked, so a
		// DISCONNECTED bus is passed through here too.
		gluAnalytics.enablePinpoint(eventBus);

		return gluAnalytics;
	}

	/**
	 * Any failure while opening or loading the "revsdk.properties" asset yields ""; a file without
	 * the key yields null. Try-with-resources closes the stream either way.
	 */
	private static String getRevSDKVersion(final Context context) {
		try (InputStream in = context.getAssets().open("revsdk.properties")) {
			Properties props = new Properties();
			props.load(in);
			return props.getProperty("revSDKVersion");
		}
		catch (final Exception e) {
			return "";
		}
	}
}
