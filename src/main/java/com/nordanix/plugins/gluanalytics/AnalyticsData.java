/*
 * Collects device and application facts for analytics: buildDefault gathers app version, locale,
 * carrier, OS, device, SDK version and supported ABIs into a map with null values removed.
 * Separate static helpers read the Android ID, the advertising ID with its tracking-limit flag,
 * and the device boot time. Each lookup that can throw is caught and logged, and its value is then
 * returned as null or left out of the map.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsData {

  private static final YLogger sLog = YLogger.create(AnalyticsData.class);

  private AnalyticsData() {
  }

  /**
   * Keys used in the map from buildDefault; several are defined here but not filled by this code.
   */
  public static final String S_APPLICATION_VERSION = "applicationVersion";
  public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";
  public static final String S_LOCALE_COUNTRY_CODE = "localeCountryCode";
  public static final String S_LOCALE_LANGUAGE_CODE = "localeLanguageCode";
  public static final String S_CARRIER_NAME = "carrierName";
  public static final String S_OS_VERSION = "osVersion";
  public static final String S_DEVICE_MODEL = "deviceModel";
  public static final String S_DEVICE_MANUFACTURER = "deviceManufacturer";
  public static final String S_DEVICE_NAME = "deviceName";
  public static final String S_SDK_VERSION = "sdkVersion";
  public static final String S_LONG_SDK_VERSION = "longSdkVersion";
  public static final String S_SUPPORTED_ABIS = "supportedABIs";
  public static final String S_PRE_INIT_TIME = "preInitTime";
  public static final String S_CPU_CORE_COUNT = "cpuCoreCount";
  public static final String S_DEVICE_TIER = "deviceTier";
  public static final String S_DEVICE_TIER_FALLBACK = "deviceTierFallback";
  public static final String S_GPU_RENDERER = "gpuDeviceName";
  public static final String S_GPU_VENDOR = "gpuDeviceVendor";
  public static final String S_UNITY_VERSION = "unityVer";
  public static final String S_USER_ID = "userIdentifier";

  public static Map<String, Object> buildDefault(Context context) {
    Map<String, Object> ret = CollectionUtil.createMap();

    // If the package lookup throws, both version keys are absent, because the version-code put is
    // never reached.
    try {
      ret.put(S_APPLICATION_VERSION,
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
      ret.put(S_APPLICATION_VERSION_CODE, Common.packageVersionCode(context));
    } catch (PackageManager.NameNotFoundException e) {
      sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no package version", "e", e);
    }

    ret.put(S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
    ret.put(S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

    // A missing telephony service leaves out the carrier key; an empty operator name is kept.
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      ret.put(S_CARRIER_NAME, telephonyManager.getNetworkOperatorName());
    }

    ret.put(S_OS_VERSION, Build.VERSION.RELEASE);
    ret.put(S_DEVICE_MODEL, Build.MODEL);
    ret.put(S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
    ret.put(S_DEVICE_NAME, Build.PRODUCT);

    ret.put(S_LONG_SDK_VERSION, "7.0.4-20cd20d");

    // Takes the leading run of digits and dots, so "7.0.4-20cd20d" yields "7.0.4" for the short
    // SDK version.
    Pattern sdkVersionRe = Pattern.compile("^[\\d\\.]+");
    Matcher vm = sdkVersionRe.matcher("7.0.4-20cd20d");
    if (vm.find()) {
      ret.put(S_SDK_VERSION, vm.group());
    }

    // API 21 and later read the ABI array; older levels fall back to the two single-ABI fields.
    List<String> abis = Build.VERSION.SDK_INT >= 21 ? abis21() : abis4();
    ret.put(S_SUPPORTED_ABIS, abis);

    // Entries whose value is null, such as a null versionName, are dropped from the returned map.
    return cleanEmpty(ret);
  }

  public static String getAndroidId(Context appContext) {
    try {
      return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no Android ID", "e", e);
      return null;
    }
  }

  /**
   * Returns null when the advertising ID client class is not available, or when the lookup throws
   * for any reason; the elapsed time is logged in nanoseconds.
   */
  public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
    if (!hasGooglePlayServices()) {
      return null;
    }
    try {
      long start = System.nanoTime();
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      long end = System.nanoTime();
      long delta = end - start;
      sLog.i("getAdvertisingIdInfo.timer", "delta", delta);
      return new AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
    } catch (Exception e) {
      sLog.i("getAdvertisingIdInfo.exception", "e", e);
      return null;
    }
  }

  /**
   * Touching the class literal throws NoClassDefFoundError when the library is not on the runtime
   * classpath, which is the only failure checked.
   */
  private static boolean hasGooglePlayServices() {
    try {
      AdvertisingIdClient.class.getName();
      return true;
    } catch (NoClassDefFoundError e) {
      return false;
    }
  }

  /**
   * The array must have at least two slots: slot 0 gets wall-clock seconds and slot 1 seconds
   * since boot, and the result is their difference; for example 1,000,000 minus 3,600 gives
   * 996,400, the boot time in epoch seconds.
   */
  public static long getDeviceBootTimeSec(final Long[] output) {
    output[0] = System.currentTimeMillis() / 1000;
    output[1] = SystemClock.elapsedRealtime() / 1000;
    return output[0] - output[1];
  }

  public static class AdvertisingIdInfo {
    public final String advertisingId;
    public final boolean adTrackingLimited;

    public AdvertisingIdInfo(final String advertisingId, final boolean adTrackingLimited) {
      this.advertisingId = advertisingId;
      this.adTrackingLimited = adTrackingLimited;
    }
  }

  /**
   * Copies every entry with a non-null value into a new map; empty strings are kept.
   */
  private static Map<String, Object> cleanEmpty(final Map<String, Object> map) {
    Map<String, Object> ret = CollectionUtil.createMap();
    for (Map.Entry<String, Object> kv : map.entrySet()) {
      if (kv.getValue() != null) {
        ret.put(kv.getKey(), kv.getValue());
      }
    }
    return ret;
  }

  private static List<String> abis21() {
    String[] abis = Build.SUPPORTED_ABIS;
    if (abis == null) {
      return Collections.emptyList();
    } else {
      return Arrays.asList(abis);
    }
  }

  /**
   * Adds each of the two ABI fields only when it is non-null, so the list can hold zero, one or
   * two entries.
   */
  @SuppressWarnings("deprecation")
  private static List<String> abis4() {
    List<String> ret = new ArrayList<>();
    if (Build.CPU_ABI != null) {
      ret.add(Build.CPU_ABI);
    }
    if (Build.CPU_ABI2 != null) {
      ret.add(Build.CPU_ABI2);
    }
    return ret;
  }
}
