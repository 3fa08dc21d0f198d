/*
 * Gates interstitial and banner loads and shows behind a JavaScript rule check before passing them
 * to the IAdvertising returned by next(). The constructor reads the rules and flags from the
 * initial config. Unless rules are disabled, it also reads the evaluator script from app assets
 * and creates the JsEvaluator on the UI thread. load and show build a JSON of timestamps plus
 * accumulated custom properties, call canLoadAd or canShowAd on the UI thread, and forward the
 * request when the result is "true" or the check errors; otherwise they report a suppressed
 * placement event to the listener. An allowed show of any type but banner updates the last-show
 * timestamp used by later checks.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.jsevaluator.JsEvaluator;
import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SuppressionRulesProxy extends AdvertisingProxy {

  /**
   * Only these ad types go through rule checks. Load and show for any other type, or with rules
   * disabled, go straight to the superclass.
   */
  private static final List<String> SUPPORTED_AD_TYPES =
      Arrays.asList("interstitial", "banner");
  /**
   * Guards the merge loop in setCustomProperties, so entries from two concurrent calls are applied
   * one whole call at a time.
   */
  private final Object lock = new Object();
  private final boolean mDebug;

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  /**
   * Null when the package lookup fails. It is sent as appInstallTimeInMs.
   */
  private final Long mInstallTimestamp;
  /**
   * Supplied by the caller and sent unchanged as currentLaunchTimeInMs on every check.
   */
  private final long mInitializationTimestamp;
  // 0 until a non-banner ad is shown, then the time of the last such show
  private AtomicLong mLastAdShownTimestamp;
  /**
   * Custom properties merged across setCustomProperties calls and copied into every check's
   * parameters.
   */
  private ConcurrentHashMap<String, Object> mCustomData;
  private final boolean mSuppressionRulesDisabled;
  /**
   * Rules JSON from config: "{}" when the config has none, and null when rules are disabled.
   */
  private final String mSuppressionRules;
  private String mSuppressionRulesEvaluatorJsScript;
  /**
   * Assigned on the UI thread by the runnable posted from the constructor. It is used and
   * destroyed only inside UI-thread runnables.
   */
  private JsEvaluator mJsEvaluator;

  public SuppressionRulesProxy(
      final Callable<Activity> getActivity,
      final Map<String, Object> initialConfig,
      final long initializationTimestamp) {
    final Context context = Common.call(getActivity);
    //noinspection ConstantConditions
    mSuppressionRulesDisabled =
        ConfigUtil.getBoolean(
            ConfigUtil.getMap(initialConfig, "csdk.gluAds.disabled"), "suppressionRules");
    // Must come after mSuppressionRulesDisabled is assigned, because getSuppressionRulesFromConfig
    // reads that field to decide whether to return null.
    mSuppressionRules = getSuppressionRulesFromConfig(initialConfig);
    // Passed to each script call as the string "true" or "false".
    mDebug = ConfigUtil.getBoolean(initialConfig, "csdk.gluAds.debug.all");
    mLastAdShownTimestamp = new AtomicLong(0);
    mInitializationTimestamp = initializationTimestamp;
    mInstallTimestamp = getFirstInstallTime(context);
    mCustomData = new ConcurrentHashMap<>();

    // With rules disabled, no script is read and no evaluator is created. load, show and destroy
    // check the same flag first, so they never touch mJsEvaluator in that case.
    if (!mSuppressionRulesDisabled) {
      mSuppressionRulesEvaluatorJsScript = getSuppressionRulesJsScriptAsString(context);
      // Create a new JsEvaluator instance
      Common.runOnUIThread(
          new Runnable() {
            @Override
            public void run() {
              mJsEvaluator = new JsEvaluator(context);
            }
          });
    }
  }

  private static String getSuppressionRulesJsScriptAsString(final Context context) {
    InputStream is = null;
    String suppressionRulesEvaluatorJsScript = "";

    try {
      is = context.getAssets().open("js/SuppressionRulesEvaluator.js");
      // The buffer is sized from available() and filled by a single read call. The bytes then
      // become a String in the platform default charset.
      int size = is.available();

      byte[] buffer = new byte[size];

      // Read the entire asset into a local byte buffer.
      is.read(buffer);
      is.close();

      suppressionRulesEvaluatorJsScript = new String(buffer);
    } catch (IOException e) {
      // An unreadable asset yields an empty script
    } finally {
      try {
        if (is != null) is.close();
      } catch (IOException e) {
        // Safe to ignore IOException on close as we assume that it should have already been closed
        // by then
      }
    }

    return suppressionRulesEvaluatorJsScript;
  }

  @Override
  public void load(
      final String adType, final String placement, final Map<String, Object> eventData) {
    if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(adType)) {
      super.load(adType, placement, eventData);
      return;
    } else if (isLoaded(adType, placement, eventData)) {
      super.listener()
          .onPlacementEvent(
              new PlacementEvent(adType, placement, "loadFinished", null, eventData));
      return;
    }

    // Parameters are built on the calling thread, so currentTimeInMs is the time of the call, not
    // of the evaluation. next() and listener() are captured now for use in the callback.
    String customDataJson = buildSuppressionRulesParameters();
    final IAdvertising advertising = super.next();
    final IAdvertisingListener listener = super.listener();

    Common.runOnUIThread(
        new Runnable() {
          @Override
          public void run() {
            // Calls canLoadAd in the script with four string arguments: the ad type, the rules
            // JSON, the parameters JSON and the debug flag.
            mJsEvaluator.callFunction(
                mSuppressionRulesEvaluatorJsScript,
                new JsCallback() {
                  @Override
                  public void onResult(String result) {
                    // Boolean.valueOf is true only for "true" in any letter case; any other
                    // result, including null, suppresses the load. Example: "TRUE" loads and "1"
                    // suppresses.
                    boolean isAllowed = Boolean.valueOf(result);

                    if (isAllowed) {
                      advertising.load(adType, placement, eventData);
                    } else {
                      // A suppressed load is reported as loadStarted carrying an exception, and no
                      // load is made.
                      listener.onPlacementEvent(
                          new PlacementEvent(
                              adType,
                              placement,
                              "loadStarted",
                              new Exception("Load suppressed"),
                              eventData));
                    }
                  }

                  @Override
                  public void onError(String message) {
                    String network = ConfigUtil.getString(eventData, "mediationNetwork");
                    mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", network, "m", message);

                    // In case of an error, load will be called rather than suppressed
                    advertising.load(adType, placement, eventData);
                  }
                },
                "canLoadAd",
                adType,
                mSuppressionRules,
                customDataJson,
                String.valueOf(mDebug));
          }
        });
  }

  @Override
  public void show(
      final String adType, final String placement, final Map<String, Object> eventData) {
    if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(adType)) {
      super.show(adType, placement, eventData);
      return;
    } else if (!isLoaded(adType, placement, eventData)) {
      IllegalStateException exception = new IllegalStateException("Not ready");
      super.listener()
          .onPlacementEvent(
              new PlacementEvent(adType, placement, "showStarted", exception, eventData));
      return;
    }

    String customDataJson = buildSuppressionRulesParameters();
    final IAdvertising advertising = super.next();
    final IAdvertisingListener listener = super.listener();

    Common.runOnUIThread(
        new Runnable() {
          @Override
          public void run() {
            mJsEvaluator.callFunction(
                mSuppressionRulesEvaluatorJsScript,
                new JsCallback() {
                  @Override
                  public void onResult(String result) {
                    boolean isAllowed = Boolean.valueOf(result);

                    if (isAllowed) {
                      // Record last show ad timestamp before displaying the ad
                      if (!adType.equals("banner")) {
                        mLastAdShownTimestamp.set(System.currentTimeMillis());
                      }

                      advertising.show(adType, placement, eventData);
                    } else {
                      listener.onPlacementEvent(
                          new PlacementEvent(
                              adType,
                              placement,
                              "showStarted",
                              new Exception("Show suppressed"),
                              eventData));
                    }
                  }

                  @Override
                  public void onError(String message) {
                    String network = ConfigUtil.getString(eventData, "mediationNetwork");
                    mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", network, "m", message);

                    // In case of an error, show will be called rather than suppressed
                    advertising.show(adType, placement, eventData);
                  }
                },
                "canShowAd",
                adType,
                mSuppressionRules,
                customDataJson,
                String.valueOf(mDebug));
          }
        });
  }

  @Override
  public void destroy() {
    // The evaluator is destroyed on the UI thread, where it was created. The next layer is
    // destroyed directly on the calling thread, without waiting for that runnable.
    if (!mSuppressionRulesDisabled) {
      Common.runOnUIThread(
          new Runnable() {
            @Override
            public void run() {
              mJsEvaluator.destroy();
            }
          });
    }

    super.next().destroy();
  }

  @Override
  public void setCustomProperties(Map<String, Object> customProperties) {
    // A null map is ignored and is not forwarded to the next layer.
    if (customProperties == null) {
      return;
    }

    synchronized (lock) {
      // Keys accumulate across calls. A later value replaces an earlier one, and a null value
      // removes the key.
      for (Map.Entry<String, Object> entry : customProperties.entrySet()) {
        if (entry.getValue() != null) {
          mCustomData.put(entry.getKey(), entry.getValue());
        } else {
          mCustomData.remove(entry.getKey());
        }
      }
    }

    // The next layer receives the caller's map as passed, including any null values, not the
    // merged mCustomData.
    super.setCustomProperties(customProperties);
  }

  private String buildSuppressionRulesParameters() {
    Map<String, Object> customData = Common.createMap();

    customData.put("appInstallTimeInMs", mInstallTimestamp);
    customData.put("currentLaunchTimeInMs", mInitializationTimestamp);
    customData.put("currentTimeInMs", System.currentTimeMillis());
    customData.put("lastAdDismissedTimeInMs", mLastAdShownTimestamp.get());

    // Custom data is added last, so a custom property named like one of the four keys above
    // replaces the computed value. Example: a stored currentTimeInMs of 5 makes the JSON carry 5.
    customData.putAll(mCustomData);

    return JsonUtil.toJson(customData);
  }

  private String getSuppressionRulesFromConfig(Map<String, Object> config) {
    // When disabled, this logs the setting as enabled=false and returns null, so no rules are sent
    // to the script.
    if (mSuppressionRulesDisabled) {
      YLoggers.sdkConfiguration(
          mLog,
          "suppressionRules",
          "l",
          "gluAds",
          "enabled",
          !mSuppressionRulesDisabled);
      return null;
    }

    Map<String, Object> rules = ConfigUtil.getMap(config, "csdk.gluAds.suppressionRules");

    if (rules != null) {
      return JsonUtil.toJson(rules);
    } else {
      // Missing rules become an empty JSON object, so the script gets "{}" rather than null
      // whenever rules are enabled.
      return "{}";
    }
  }

  private Long getFirstInstallTime(final Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      String packageName = context.getPackageName();
      PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
      // firstInstallTime is in milliseconds since the epoch, the same unit as the
      // System.currentTimeMillis values sent alongside it.
      return packageInfo.firstInstallTime;
    } catch (PackageManager.NameNotFoundException e) {
      // A package that cannot be found yields null instead of failing construction.
      return null;
    }
  }
}
