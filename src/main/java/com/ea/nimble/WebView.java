/*
 * Runs a browser-based sign-in page and reports the URL it redirects to through one static
 * callback. showAuthView stores the callback and starts this activity with the sign-in and
 * redirect URLs as extras. onCreate then either starts CustomTabActivity, when custom tabs are
 * supported and the redirect is not http-based, or loads the page in an embedded WebView. The
 * WebView path catches the redirect in its navigation listeners, and the custom tab path gets it
 * in onActivityResult. Exits go through invokeCallback, which fires the callback at most once and
 * passes an empty string on failure or cancel.
 */
package com.ea.nimble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class WebView extends Activity {

    /**
     * Static, so it outlives this activity: set when the custom tabs service connects, cleared on
     * disconnect, and read through getCustomTabServiceSession.
     */
    private static CustomTabsSession mSession;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Checks the orientation of the screen
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out counts as a cancel: the caller gets an empty string, and the callback is
        // cleared so no later exit can fire it a second time.
        if (s_callback != null) {
            s_callback.callback("");
            s_callback = null;
        }
        super.onBackPressed();
    }


    /**
     * Static because showAuthView is static and runs before any instance exists; only one flow can
     * be pending, and a newer showAuthView replaces the older callback.
     */
    private static WebViewCallback s_callback = null;

    private String m_redirectUrl;
    /**
     * Stays null in the custom tab path.
     */
    android.webkit.WebView m_webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        String redirectUrlIntentStr = bundle.getString("Redirect_URL");
        // Turns a null redirect into an empty string, so later checks only need isEmpty.
        m_redirectUrl = redirectUrlIntentStr != null && !redirectUrlIntentStr.isEmpty() ? redirectUrlIntentStr : "";

        String url = bundle.getString("Oauth_URL");
        // A missing sign-in URL or redirect URL ends the flow at once with an empty result.
        if (url == null || url.isEmpty()) {
            Log.Helper.LOGE(this, "[onCreate] Error: Url is missing");
            invokeCallback("");
            finish();
            return;
        }

        if (m_redirectUrl.isEmpty()) {
            Log.Helper.LOGE(this, "[onCreate] Error: Redirect Url is missing");
            invokeCallback("");
            finish();
            return;
        }

        if (CustomTabActivity.isCustomTabSupported(getApplicationContext()) && !m_redirectUrl.startsWith("http")) {
            // Launch the Uri with the Custom Tab
            bindCustomTabService(this);
            // Binding is asynchronous, so the static session may still be null when
            // CustomTabActivity starts.
            Intent customTabIntent = new Intent(this, CustomTabActivity.class);
            customTabIntent.putExtra(Constants.EXTRA_URL, url);
            customTabIntent.putExtra(Constants.EXTRA_REDIRECT_URL, m_redirectUrl);
            // CLEAR_TOP with SINGLE_TOP reuses a CustomTabActivity already on top instead of
            // stacking a new one.
            customTabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                Log.Helper.LOGD(this, "[onCreate] Using CustomTab");
                // Request code 100 is the value onActivityResult matches to read the custom tab
                // outcome.
                startActivityForResult(customTabIntent, 100);
            } catch (Exception e) {
                System.out.println(e);
                // If the custom tab cannot be started, the caller gets an empty result and this
                // activity closes.
                invokeCallback("");
                finish();
            }
        } else {
            Log.Helper.LOGD(this, "[onCreate] Using WebView");
            m_webView = new android.webkit.WebView(this);
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            webViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            m_webView.setLayoutParams(webViewLayoutParams);
            // Sign-in pages get JavaScript and DOM storage.
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.getSettings().setDomStorageEnabled(true);

            //loading the url from intent
            if (bundle.containsKey("Oauth_URL")) {
                Log.Helper.LOGD(this, "[onCreate] Using WebView URL: " + url);
                m_webView.loadUrl(url);
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                        if (isRedirectUrl(url)) {
                            // finish only schedules the close, so invokeCallback on the next line
                            // still runs.
                            finish();
                            invokeCallback(url);
                        } else {
                            super.onPageStarted(view, url, favicon);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                        if (isRedirectUrl(url)) {
                            finish();
                            invokeCallback(url);
                            // Returning true keeps the WebView from loading the redirect target
                            // itself.
                            return true;
                        } else
                            return super.shouldOverrideUrlLoading(view, url);
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                        String url;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            url = request.getUrl().toString();
                        } else {
                            url = view.getUrl();
                        }
                        if (isRedirectUrl(url)) {
                            finish();
                            invokeCallback(url);
                            return true;
                        }

                        return super.shouldOverrideUrlLoading(view, request);
                    }
                });
            }

            //setting the webview onto a relative layout
            RelativeLayout relativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayout.setLayoutParams(relativeLayoutParams);
            relativeLayout.addView(m_webView);
            setContentView(relativeLayout);
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands the incoming intent back as a RESULT_OK result and closes; no callback is invoked
        // here.
        setResult(RESULT_OK, intent);
        finish();
    }

    private CustomTabsClient mClient;

    private CustomTabsServiceConnection mConnection;

    /**
     * Creates the connection once; on connect it warms up the browser and opens the shared
     * session, and on disconnect it clears both.
     */
    private void createCustomTabsServiceConnection(){
        if(mConnection == null){
            mConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    mClient = client;
                    mClient.warmup(0L);
                    mSession = mClient.newSession(new CustomTabsCallback());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mClient = null;
                    mSession = null;
                }
            };
        }
    }   

    /**
     * Does nothing more if a client is already connected, and binds only when a custom tabs
     * package is found.
     */
    private void bindCustomTabService(Context context){
        createCustomTabsServiceConnection();
        if (mClient != null) {
            return;
        }
        String stringPackage = CustomTabActivity.getCustomTabsPackageToUse(getApplicationContext());

        if(stringPackage != null && mConnection != null) {
            CustomTabsClient.bindCustomTabsService(context, CustomTabActivity.getCustomTabsPackageToUse(getApplicationContext()), mConnection);
        }
    }

    /**
     * May return null before the service connects or after it disconnects.
     */
    public static CustomTabsSession getCustomTabServiceSession(){
        return mSession;
    }

    @Override
    protected void onDestroy() {
        Log.Helper.LOGD(this, "[onDestroy] Browser will be disposed");
        m_webView = null;
        if (mConnection != null) {
            // Releases the connection and nulls it so a later destroy cannot unbind it twice.
            unbindService(mConnection);
            mConnection = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Bundle bundle;
        // With no result data an empty Bundle is used, so the getString below falls back to "".
        if (data != null) {
            bundle = data.getExtras();
        } else {
            bundle = new Bundle();
        }

        String url = bundle.getString(Constants.EXTRA_URL, "");

        boolean isErrorResult = false;

        switch (requestCode) {
            case 100:
                // The requestCode matches the CustomTab identifier.
                // Check the resultCode, to know whether the flow succeeded/failed/was canceled by the user.
                switch (resultCode) {
                    case RESULT_OK:
                        // Checks whether the redirect url from the response contains the one from the request.
                        if (isRedirectUrl(url)) {
                            invokeCallback(url);
                        } else {
                            invokeCallback("");
                        }
                        Log.Helper.LOGD(this, "[onActivityResult] Succeeded with callback url: " + url);
                        break;
                    case RESULT_CANCELED:
                        Log.Helper.LOGE(this, "[onActivityResult] Browser canceled.");
                        invokeCallback("");
                        break;
                    // Result code 10 carries an error message under EXTRA_ERROR, which is logged
                    // before the empty result is sent.
                    case 10:
                        String customTabError = bundle.getString(Constants.EXTRA_ERROR, "");
                        Log.Helper.LOGE(this, "[onActivityResult] Error: " + customTabError);
                        invokeCallback("");
                        break;
                    default:
                        isErrorResult = true;
                        break;
                }
                break;
            default:
                isErrorResult = true;
                break;
        }

        // Unknown request or result codes are logged and reported as an empty result.
        if (isErrorResult) {
            Log.Helper.LOGE(this, "[onActivityResult] Error: Unknown activity result. requestCode=" + requestCode + " | resultCode=" + resultCode);
            invokeCallback("");
        }
        // The activity closes after every result, whatever the outcome.
        finish();
    }

    /**
     * Needs a current activity to start from; any pending callback is overwritten without being
     * invoked.
     */
    public static void showAuthView(String oauth_url, String redirectUrl, WebViewCallback callback) {
        Activity currentActivity = ApplicationEnvironment.getCurrentActivity();

        Intent webViewIntent = new Intent(currentActivity, WebView.class);
        webViewIntent.putExtra("Oauth_URL", oauth_url);
        webViewIntent.putExtra("Redirect_URL", redirectUrl);
        s_callback = callback;
        currentActivity.startActivity(webViewIntent);
    }

    private boolean isRedirectUrl(String url)
    {
        // An empty redirect never matches, so an empty prefix cannot accept every URL.
        return url != null && m_redirectUrl != null && !m_redirectUrl.isEmpty() && url.startsWith(m_redirectUrl);
    }

    /**
     * Clears the callback after calling it, so however many exits run, the caller hears at most
     * once.
     */
    private void invokeCallback(String callBackUrl)
    {
        if(s_callback != null)
        {
            Log.Helper.LOGD(this, "invokeCallback s_callback with URL: " + callBackUrl);
            s_callback.callback(callBackUrl);
            s_callback = null;
        }
    }
}
