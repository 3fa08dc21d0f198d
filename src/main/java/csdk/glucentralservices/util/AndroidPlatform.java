/*
 * Bridges native code to Android services: HTTP requests, file downloads, timers, private files
 * and preferences, device information, consent and web-view screens, and the User Messaging
 * Platform (UMP) consent flow. Each asynchronous operation takes a long handle from the caller and
 * hands it back unchanged through one of the native methods at the bottom. Depending on the
 * operation, that happens on a new background thread, the timer thread or the UI thread. The
 * static CMP fields are shared by all instances: the first constructor starts region detection,
 * detection releases a semaphore, and requestCMPConsentInfo either answers at once or waits on
 * that semaphore. destroy stops the timer, the downloader and the lifecycle callbacks, and clears
 * mIsAvailable so later resume and pause events are dropped.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucentralservices.network.DownloadInfo;
import csdk.glucentralservices.network.Downloader;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;
import csdk.glucentralservices.webview.IWebViewListener;
import csdk.glucentralservices.webview.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidPlatform {

    /**
     * Holds the application context rather than the one passed in, so storage, preferences, toasts
     * and URL intents use a context that is not tied to a single Activity.
     */
    private final Context mContext;
    /**
     * Cleared by destroy; the lifecycle callback checks it before forwarding resume or pause
     * events to native code.
     */
    private boolean mIsAvailable;
    private ActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    /**
     * A single Timer thread runs every scheduleEvent task in order; once destroy cancels it,
     * further schedule calls throw IllegalStateException.
     */
    private final Timer mTimer;
    /**
     * Created lazily by the first downloadFile call that is allowed to use the download manager.
     */
    private Downloader mDownloader;

    /**
     * Outcome of region detection: stays false until detection succeeds with a consent status
     * other than NOT_REQUIRED, and stays false after a failed detection.
     */
    static boolean mCMPShouldShow = false;
    /**
     * Starts with zero permits; detection releases one, and each waiter acquires it and releases
     * it back, so every later waiter passes straight through.
     */
    static Semaphore mCMPRegionDetectedSemaphore = null;
    /**
     * Volatile so the fast path in requestCMPConsentInfo, which may run on another thread, sees
     * the flag set on the UI thread; onCMPRegionDetected writes mCMPShouldShow before this flag,
     * so a reader that sees true also sees the result.
     */
    static volatile boolean mCMPRegionDetected = false;

    public AndroidPlatform(Context context) {
        mContext = context.getApplicationContext();
        mIsAvailable = true;
        mTimer = new Timer("GluCentralServices-AndroidPlatform");
        mDownloader = null;

        // Make ssl provider up to date
        if (Build.VERSION.SDK_INT < 21) {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            }
        }

        // detect CMP Region
        if (mCMPRegionDetectedSemaphore == null) {
            mCMPRegionDetectedSemaphore = new Semaphore(0);
            // Receives the context that was passed in rather than mContext, because
            // detectCMPRegion casts it to Activity for the UMP request.
            detectCMPRegion(context);
        }
    }

    /**
     * Marks the object unavailable first, so lifecycle events that arrive during teardown are no
     * longer forwarded, and then stops the downloader, the timer and the lifecycle callbacks.
     */
    public void destroy() {
        mIsAvailable = false;
        if (mDownloader != null) {
            mDownloader.destroy();
        }
        mTimer.cancel();

        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
    }

    public void registerApplicationEvent() {
        // Translates only the two application-level statuses into "resume" or "pause"; any other
        // status, or any event after destroy, is ignored.
        mActivityLifeCycleCallbacks = new ActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String status, Activity activity) {
                if (mIsAvailable) {
                    if ("onApplicationResumed".equals(status)) {
                        onApplicationEvent("resume");
                    } else if ("onApplicationPaused".equals(status)) {
                        onApplicationEvent("pause");
                    }
                }
            }
        });
    }

    /**
     * The URL is parsed on the caller's thread, so a malformed URL throws before any thread
     * starts; the request then runs on a new thread, and the response is delivered to native code
     * from that thread.
     */
    public void sendHTTPRequest(String urlStr, final String method, String[] requestHeaders, final String requestBody,
            final long timeoutMS,
            final long nativeCallback) throws MalformedURLException {
        final URL url = new URL(urlStr);
        final Map<String, String> headers = new HashMap<>();
        if (requestHeaders != null) {
            // Headers arrive flattened as key, value pairs: {"Accept","json","X-A","1"} becomes
            // two map entries, and a repeated key keeps its last value.
            for (int i = 0; i < requestHeaders.length; i += 2) {
                headers.put(requestHeaders[i], requestHeaders[i + 1]);
            }
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                NetworkResponse resp = NetworkUtils.sendRequest(method, url, headers, requestBody, timeoutMS);
                onHTTPResponse(nativeCallback, resp.code, resp.body, resp.responseHeaders);
            }
        });
    }

    public void downloadFile(final String httpUrl, final String destPath, final long timeoutMS,
            final long nativeCallback, final boolean allowDownloadManager) throws MalformedURLException {
        final URL url = new URL(httpUrl);

        // The download-manager path is used only when the caller allows it and the device runs API
        // 19 or newer; otherwise the file is fetched directly on a new thread.
        if (allowDownloadManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mDownloader == null) {
                mDownloader = new Downloader(mContext);
                mDownloader.init();
            }

            Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
                @Override
                public void onDownloadComplete(boolean success, DownloadInfo info) {
                    // The download manager reports only success or failure, so success is mapped
                    // to 200 and failure to 0, with an empty path on failure.
                    int responseCode = success ? HttpURLConnection.HTTP_OK : 0;  //0: fail response code;
                    String localPath = success ? info.destinationPath : "";
                    onDownloadResponse(nativeCallback, responseCode, localPath);
                }
            };
            mDownloader.download(httpUrl, destPath, downloadListener);
        } else {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    final File destinationFile = new File(destPath);
                    final boolean destFileFolderExists = destinationFile.getParentFile().exists();
                    // The parent folder must already exist or be created here; if neither works,
                    // the caller gets code 0 and an empty path without any request being made.
                    if (destFileFolderExists || destinationFile.getParentFile().mkdirs()) {
                        NetworkResponse resp = NetworkUtils.downloadIntoFile(url, new File(destPath), timeoutMS);
                        // Only 2xx codes count as success: a 404 is passed back as 404 with an
                        // empty path, while 200 passes back destPath.
                        String localPath = resp.code >= 200 && resp.code < 300 ? destPath : "";
                        onDownloadResponse(nativeCallback, resp.code, localPath);
                    } else {  //can't create dest folder path
                        onDownloadResponse(nativeCallback, 0, "");
                    }
                }
            });
        }
    }

    /**
     * Runs onTimerEvent once, msec milliseconds from now, on the shared timer thread; a negative
     * delay makes Timer.schedule throw IllegalArgumentException.
     */
    public void scheduleEvent(long msec, final long nativeCallback) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };
        mTimer.schedule(task, msec);
    }

    public String privateFilePath() {
        return mContext.getFilesDir().toString();
    }

    /**
     * If the path is missing and creation is requested, the result of mkdirs is returned;
     * otherwise the result is whether the path is a directory, so an existing regular file or a
     * missing path without creation gives false.
     */
    public boolean checkPrivateDirectoryExists(final String path, boolean createIfNotFound) {
        final File f = new File(path);
        if (!f.exists() && createIfNotFound) {
            return f.mkdirs();
        }
        return f.isDirectory();
    }

    /**
     * Deletes depth-first, children before their directory; because of the short-circuit &&, once
     * one deletion fails no later child or the directory itself is attempted, and false is
     * returned. A path that does not exist also returns false.
     */
    public boolean removePrivateData(final String privatePath) {
        boolean deleted = true;
        File fileToRemove = new File(privatePath);
        boolean isDirectory = fileToRemove.isDirectory();
        if (isDirectory && fileToRemove.list().length > 0) {
            String[] children = fileToRemove.list();
            for (String child : children) {
                deleted = deleted && removePrivateData(new File(fileToRemove, child).getPath());
            }
        }
        deleted = deleted && fileToRemove.delete();
        return deleted;
    }

    public String getApplicationVersion() {
        // Stays empty when the package lookup fails.
        String versionName = "";

        try {
            PackageInfo pInfo;
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // skip
        }

        return versionName;
    }

    public String getApplicationID() {
        return mContext.getPackageName();
    }

    /**
     * Returns a flattened key, value array holding only the keys that are stored: for keys
     * {"a","b"} with only "b" present, the result is {"b", value}, so its length can be less than
     * twice the number of keys.
     */
    public String[] readProperties(String dbFileName, String[] keys) {
        final SharedPreferences settings = mContext.getSharedPreferences(dbFileName, Context.MODE_PRIVATE);
        final List<String> foundData = new ArrayList<>(keys.length * 2);
        for (String keyName : keys) {
            final String value = settings.getString(keyName, null);
            if (value != null) {
                foundData.add(keyName);
                foundData.add(value);
            }
        }
        String[] ret = new String[foundData.size()];
        return foundData.toArray(ret);
    }

    /**
     * Takes flattened key, value pairs; apply runs in finally, so pairs put before an exception
     * are still saved, and the write to disk happens asynchronously.
     */
    public void writeProperties(String dbFileName, String[] keyValues) {
        final SharedPreferences settings = mContext.getSharedPreferences(dbFileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        try {
            for (int i = 0; i < keyValues.length; i+=2) {
                editor.putString(keyValues[i], keyValues[i+1]);
            }
        } finally {
            editor.apply();
        }
    }

    /**
     * Returns "true" or "false" for a stored boolean, and an empty string when the key is absent
     * or holds a non-boolean value, which getBoolean rejects with ClassCastException.
     */
    public String readSharedProperty(final String propertyName) {
        // Read an analytics property from android settings
        final SharedPreferences settings = mContext.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
        if (!settings.contains(propertyName)) {
            return "";
        }
        try {
            final boolean property = settings.getBoolean(propertyName, false);
            return property ? "true" : "false";
        } catch (ClassCastException e) {
            return "";
        }
    }

    /**
     * Consumes data from its position to its limit in 1 KB chunks, leaving its position at the
     * limit, then writes the 16-byte MD5 digest at the digest buffer's position; fewer than 16
     * bytes remaining there raises BufferOverflowException.
     */
    public void md5(ByteBuffer data, ByteBuffer digest) throws NoSuchAlgorithmException {
        final byte[] buffer = new byte[1024];
        final MessageDigest md5Digester = MessageDigest.getInstance("MD5");

        while (data.remaining() > 0) {
            final int chunkSize = Math.min(buffer.length, data.remaining());
            data.get(buffer, 0, chunkSize);
            md5Digester.update(buffer, 0, chunkSize);
        }

        byte[] md5Digest = md5Digester.digest();
        digest.put(md5Digest);
    }

    public int getDeviceTier() {
        DeviceTier deviceTier = DeviceTiers.getDeviceTier(mContext);
        // Packs the tier into the low bits and sets bit 8 for a fallback result: tier 2 from a
        // fallback gives 0x102, or 258.
        return (deviceTier.tier | (deviceTier.fallback ? 0x100 : 0));
    }

    public int getCpuCoreCount() {
        return DeviceUtil.getCpuCount();
    }

    public String getGpuDeviceVendor() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        // Returns "Unknown" when no GLES data is available.
        return  glesData != null ? glesData.gpuVendor : "Unknown";
    }

    public String getGpuDeviceName() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        return  glesData != null ? glesData.gpuRenderer : "Unknown";
    }

    /**
     * Returns total RAM in MiB. From API 16, totalMem is in bytes, so 4294967296 bytes gives
     * 4096.0; any exception gives 0.0.
     */
    public double getRamAmount(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                double totalKb = mi.totalMem / 1024.0;
                return totalKb / 1024.0;
            } catch (Exception e) {
                return 0.0;
            }
        } else {
            // Older devices: the first line of /proc/meminfo is read, the last run of digits is
            // kept as a kB value, and it is divided by 1024, so "MemTotal: 2048000 kB" gives
            // 2000.0; an IOException gives 0.0.
            double totRam = 0.0;
            String lastValue = "";
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();

                // Get the Number value from the string
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                while (m.find()) {
                    value = m.group(1);
                }
                lastValue = value;
                reader.close();
                totRam = Double.parseDouble(lastValue);
            } catch (IOException ex) {
                return 0.0;
            }
            return totRam / 1024;
        }
    }

    public String getCpuName(){
        String CPU_ABI;
        // From API 21 the first, most preferred supported ABI is used; before that the single
        // Build.CPU_ABI value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CPU_ABI = Build.SUPPORTED_ABIS[0];
        } else {
            CPU_ABI = Build.CPU_ABI;
        }
        return CPU_ABI;
    }

    public String getScreenSize(){
        Point point  = DeviceUtil.getScreenSize(mContext);
        // Orders the dimensions smallest first, so the string does not depend on orientation: a
        // landscape 1920 by 1080 screen gives "1080x1920".
        int width = Math.min(point.x, point.y);
        int height = Math.max(point.x, point.y);
        return width+"x"+height;
    }

    public String getETC2IfSupported() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        // Returns an empty string when no GLES data is available.
        return  glesData != null ? glesData.supportedTextureFormat : "";
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getLanguage() {
        String language;
        Locale initial = Locale.getDefault();
        // Any locale with country TW or HK gets "-hant", so zh_TW gives "zh-hant"; Spanish and
        // Portuguese keep their country, so es_MX gives "es-MX"; anything else is reduced to the
        // language, so fr_FR gives "fr".
        if (initial.getCountry().equalsIgnoreCase("tw") || initial.getCountry().equalsIgnoreCase("hk")) {
            language = initial.getLanguage() + "-hant";
        } else if (initial.getLanguage().equalsIgnoreCase("es") || initial.getLanguage().equalsIgnoreCase("pt")) {
            language = initial.getLanguage() + "-" + initial.getCountry();
        } else {
            language = initial.getLanguage();
        }

        return language;
    }

    /**
     * A null activity throws on the caller's thread. The screen is built on the UI thread. The
     * final status, or the error message if there is a throwable, goes through
     * onShowConsentComplete, and then both handles are released. Events are forwarded with the
     * event handle as they arrive, before that release.
     */
    public void showConsent(final long nativeCallback, final long nativeEventCallback,  final Activity activity, final String content) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentUI consentUI = new ConsentUI(activity);
                    consentUI.showConsent(content, new IConsentListener() {
                        @Override
                        public void onConsentStatusReceived(String status, Throwable throwable) {
                            if (throwable != null) {
                                onShowConsentComplete(nativeCallback, throwable.getMessage());
                            } else {
                                onShowConsentComplete(nativeCallback, status);
                            }
                            deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                        }

                        @Override
                        public void onConsentEventReceived(String event) {
                            onConsentEvent(nativeEventCallback,event);
                        }
                    });
                } catch (Exception e) {
                    // A failure while building or showing the screen ends the flow the same way as
                    // a final status, so native code always gets one completion and both handles
                    // are released.
                    onShowConsentComplete(nativeCallback, e.getMessage());
                    deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                }
            }
        });
    }

    /**
     * The status and the error message go in separate arguments; when setup throws, the status is
     * null and only the message is passed.
     */
    public void showWebView(final long nativeCallback, final Activity activity, final String url,
            final String userJson) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = new WebView(activity);
                    webView.show(url, userJson, new IWebViewListener() {
                        @Override
                        public void onStatusReceived(String status, Throwable throwable) {
                            onShowWebViewComplete(nativeCallback, status, throwable != null ? throwable.getMessage() : null);
                        }
                    });
                } catch (Exception e) {
                    onShowWebViewComplete(nativeCallback, null, e.getMessage());
                }
            }
        });
    }

    /**
     * taUIInteractable reports whether UMP requires a privacy-options entry point. On a form
     * error, the four consent strings are null and the error reads "code: message". Otherwise the
     * IAB TCF strings are read from the default shared preferences, and any that are unset become
     * empty strings.
     */
    private void processCMPConsentResult(long nativeCallback, FormError formError) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
        boolean taUIInteractable = consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        if (formError != null) {
            String error = String.format("%s: %s", formError.getErrorCode(), formError.getMessage());
            onShowCMPConsentFormComplete(nativeCallback, taUIInteractable, null, null, null, null, error);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String purposeConsents = sharedPref.getString("IABTCF_PurposeConsents", "");
            String purposeLegitimateInterests = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");
            String vendorConsents = sharedPref.getString("IABTCF_VendorConsents", "");
            String addtlConsent = sharedPref.getString("IABTCF_AddtlConsent", "");
            onShowCMPConsentFormComplete(nativeCallback, taUIInteractable, purposeConsents, purposeLegitimateInterests, vendorConsents, addtlConsent, null);
        }
    }

    /**
     * Picks one of three paths on the UI thread: the privacy-options form when privacy is set; a
     * fresh consent-info request followed by the form when detection has not found consent needed
     * or the user is age-restricted; otherwise the form is loaded and shown directly. Every path
     * ends in processCMPConsentResult.
     */
    public void showCMPConsentForm(final long nativeCallback, final Activity activity, final boolean privacy, final boolean ageRestricted) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(privacy) {
                        UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                processCMPConsentResult(nativeCallback, formError);
                            }
                        });
                    } else {
                        // !mCMPShouldShow also holds while region detection is still running, and
                        // an age-restricted request needs the under-age tag sent, so both cases
                        // request consent info again instead of relying on the earlier detection.
                        if (!mCMPShouldShow || ageRestricted) {
                            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                    .setTagForUnderAgeOfConsent(ageRestricted)
                                    .build();
                            final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
                            consentInformation.requestConsentInfoUpdate(
                                    activity,
                                    params,
                                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                        @Override
                                        public void onConsentInfoUpdateSuccess() {
                                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                                    activity,
                                                    new ConsentForm.OnConsentFormDismissedListener() {
                                                        @Override
                                                        public void onConsentFormDismissed(FormError formError) {
                                                            processCMPConsentResult(nativeCallback, formError);
                                                        }
                                                    }
                                            );
                                        }
                                    },
                                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                        @Override
                                        public void onConsentInfoUpdateFailure(FormError formError) {
                                            processCMPConsentResult(nativeCallback, formError);
                                        }
                                    }
                            );
                        } else {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                    activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            processCMPConsentResult(nativeCallback, formError);
                                        }
                                    }
                            );
                        }
                    }
                } catch (Exception e) {
                    // Synchronous failures report taUIInteractable as false with the exception
                    // message and no consent strings.
                    onShowCMPConsentFormComplete(nativeCallback, false, null, null, null, null, e.getMessage());
                }
            }
        });
    }

    /**
     * Once detection is done, the answer is given synchronously on the caller's thread. Before
     * that, a new thread blocks on the semaphore, and the answer is then posted to the UI thread.
     */
    public void requestCMPConsentInfo(final long nativeCallback, final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        if (mCMPRegionDetected) {
            onRequestCMPConsentInfoComplete(nativeCallback, mCMPShouldShow);
        } else {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If interrupted, the answer is sent anyway with the current
                        // mCMPShouldShow. That value is false if detection has not finished.
                        // The permit is given back for the other waiters.
                        mCMPRegionDetectedSemaphore.acquire();
                        mCMPRegionDetectedSemaphore.release();
                    } catch (InterruptedException e) {
                        //Proceed immediately
                    }
                    Common.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onRequestCMPConsentInfoComplete(nativeCallback, mCMPShouldShow);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called once per detection from the UI thread; the result is written before the volatile
     * flag, and the single released permit is the one every waiter acquires and returns.
     */
    private void onCMPRegionDetected(boolean shouldShow) {
        mCMPShouldShow = shouldShow;
        mCMPRegionDetected = true;
        mCMPRegionDetectedSemaphore.release();
    }

    /**
     * The context must be an Activity: any other Context makes the cast throw ClassCastException,
     * which the catch below turns into a false result, so waiters are still released.
     */
    private void detectCMPRegion(final Context activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                            .setTagForUnderAgeOfConsent(false)
                            .build();
                    final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
                    consentInformation.requestConsentInfoUpdate(
                            (Activity) activity,
                            params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess() {
                                    // Every status except NOT_REQUIRED, including UNKNOWN, counts
                                    // as needing the consent form.
                                    boolean shouldShow = consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED;
                                    onCMPRegionDetected(shouldShow);
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                @Override
                                public void onConsentInfoUpdateFailure(FormError formError) {
                                    onCMPRegionDetected(false);
                                }
                            }
                    );
                } catch (Exception e) {
                    onCMPRegionDetected(false);
                }
            }
        });
    }

    public void openURL(final String urlString) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(urlString));
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    public void presentToast(final String text) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread so it can be called from any thread.
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Treats the install as new when the "tags" file is missing from the app's private files
     * directory.
     */
    public boolean isNewInstall() {
        //If the original client tag file does not exist, treat as if this is a new install.
        File clientTagFile = new File(privateFilePath()+"/tags");
        if (!clientTagFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the asset cannot be opened, while read errors propagate as IOException;
     * the text is decoded with the platform default charset, and closing the reader also closes
     * the asset stream.
     */
    public String readAssetAsString(String name) throws IOException {
        AssetManager am = mContext.getAssets();
        InputStream fi;
        try {
            fi = am.open(name);
        } catch (Exception e) {
            return null;
        }
        Reader r = new BufferedReader(new InputStreamReader(fi));
        try {
            // available() is only a capacity hint; the loop reads in 16 K-char chunks until end of
            // stream.
            StringBuilder strBuilder = new StringBuilder(fi.available());
            char[] tmpBuffer = new char[16384];
            while (true) {
                int count = r.read(tmpBuffer);
                if (count < 0) {
                    break;
                }
                strBuilder.append(tmpBuffer, 0, count);
            }
            return strBuilder.toString();
        } finally {
            r.close();
        }
    }

    public String getFromStringStore(String key) {
        return StringStore.get(key);
    }

    public void setToStringStore(String key, String value) {
        StringStore.set(key, value);
    }

    public String generateUUID() {
        // A random version 4 UUID, formatted as a 36-character string with hyphens.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Starts a new unpooled thread for each call, so HTTP and download callbacks reach native code
     * from that short-lived thread.
     */
    private void runAsync(final Runnable r) {
        new Thread(r).start();
    }

    // Native callbacks

    private native void onTimerEvent(long nativeCallbackPtr);

    /**
     * Receives the status code, the raw body bytes and the response headers from NetworkUtils.
     */
    private native void onHTTPResponse(long nativeCallbackPtr, int responseCode, byte[] responseBody, Map<String, String> headers);

    /**
     * The output path is empty whenever the download did not succeed.
     */
    private native void onDownloadResponse(long nativeCallbackPtr, int responseCode, String outputFilePath);

    private native void onApplicationEvent(String status);

    private native void onShowWebViewComplete(long nativeCallback, String result, String error);

    private native void onShowConsentComplete(long nativeCallback, String result);

    private native void onConsentEvent(long nativeEventCallback, String event);

    /**
     * Called once per showConsent flow, after the final status or a setup failure; no consent
     * callbacks follow it.
     */
    private native void deleteConsentCallbacks(long nativeCallback,long nativeEventCallback);

    /**
     * Either the error is null and the four consent strings are set, or the error is set and the
     * strings are null.
     */
    private native void onShowCMPConsentFormComplete(long nativeCallback, boolean taUIInteractable, String purposeConsents, String purposeLegitimateInterests, String vendorConsents, String addtlConsent, String error);

    /**
     * Answers with the cached region result, which is false if detection failed or was not
     * awaited.
     */
    private native void onRequestCMPConsentInfoComplete(long nativeCallback, boolean shouldShow);
}
