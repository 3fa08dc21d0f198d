package com.ea.nimble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Arrays;
import java.util.List;

/**
 * Opens the URL in a Custom Tab and turns the outcome into an activity result: OK with the
 * redirect intent, RESULT_CANCELED when the user comes back without a redirect, or code 10 with an
 * error message when launch fails.
 */
public class CustomTabActivity extends Activity {
    private static final String LOG_TAG = "NimbleCustomTabActivity";

    private static final String[] CHROME_PACKAGES = {
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev"
    };

    /**
     * Cached for the process. Only a found package is stored; a miss leaves null, so the query
     * repeats on every call until a listed package appears.
     */
    private static String sCustomTabPackageNameToUse = null;

    /**
     * True means the next onResume treats the tab as dismissed.
     */
    private boolean mShouldCloseCustomTab = true;

    /**
     * Checks for a Chrome application within the device and returns its package name if found.
     *
     * @param context the context
     * @return the name of the Chrome package; null if the package does not exist
     */
    public static String getCustomTabsPackageToUse(Context context) {
        // Return the name of the Chrome package if previously stored by this method.
        if (sCustomTabPackageNameToUse != null) {
            return sCustomTabPackageNameToUse;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        List<ResolveInfo> resolveInfos;
        // API 33 and up takes the ResolveInfoFlags overload; the int form is used below that.
        if (Build.VERSION.SDK_INT >= 33) { // Build.VERSION_CODES.TIRAMISU
            resolveInfos = packageManager.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            resolveInfos = packageManager.queryIntentServices(intent, 0);
        }

        if (resolveInfos != null) {
            // The first match in resolveInfos order wins; the array order sets no priority.
            List<String> packagesSupportingCustomTabs = Arrays.asList(CHROME_PACKAGES);
            for (ResolveInfo resolveInfo: resolveInfos) {
                if (resolveInfo.serviceInfo != null &&
                    packagesSupportingCustomTabs.contains(resolveInfo.serviceInfo.packageName)) {

                    // Store the package name of Chrome to avoid future queries every time a
                    // Custom tab is launched.
                    sCustomTabPackageNameToUse = resolveInfo.serviceInfo.packageName;
                    break;
                }
            }
        }
        android.util.Log.d(LOG_TAG, "CustomTabsPackageToUse : " + sCustomTabPackageNameToUse);

        return sCustomTabPackageNameToUse;
    }

    /**
     * Checks whether Custom Tab is supported by this app.
     *
     * @param context the context
     * @return true if Custom Tab is supported. false otherwise.
     */
    public static boolean isCustomTabSupported(Context context) {
        return getCustomTabsPackageToUse(context) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String url = extras.getString(Constants.EXTRA_URL, "");

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(WebView.getCustomTabServiceSession());
        builder.setUrlBarHidingEnabled(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

        CustomTabsIntent customTabsIntent = builder.build();
        // Depends on getCustomTabsPackageToUse having already run in this process; otherwise the
        // package set here is null.
        customTabsIntent.intent.setPackage(sCustomTabPackageNameToUse);

        try {
            android.util.Log.d(LOG_TAG, "[onCreate] URL: " + url);
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            System.out.println(e);
            // The error is put on the launching intent itself, so its original extras travel back
            // with it.
            intent.putExtra(Constants.EXTRA_ERROR, e.getMessage());
            this.setResult(10, intent);
            this.finish();
            return;
        }
        // onResume runs right after onCreate; clearing the flag keeps that first resume from
        // closing the activity while the tab opens. The next resume, when the user returns, sees
        // it true again.
        mShouldCloseCustomTab = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Case for CT dismissed by user
        if (mShouldCloseCustomTab) {
            android.util.Log.d(LOG_TAG, "[onResume] RESULT_CANCELED");
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
        mShouldCloseCustomTab = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        android.util.Log.d(LOG_TAG, "[onNewIntent] Action: " + intent.getAction());

        // Other actions are ignored and the activity stays open.
        if (Constants.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction())) {
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
