package csdk.glucentralservices.consent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import csdk.glucentralservices.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentUI implements Application.ActivityLifecycleCallbacks {

    private final Activity mActivity;
    private final WebView mWebView;
    private Dialog mDialog;
    /**
     * Set by load() before the template is read, and read by updateDialogContent once the page
     * finishes, so the config is in place before the form asks for it.
     */
    private JSONObject mConfig;
    /**
     * Never holds null: it starts as, and falls back to, NullConsentListener.INSTANCE, so calls
     * through get() need no null check.
     */
    private AtomicReference<IConsentListener> mListener;

    public ConsentUI(final Activity activity) {
        mActivity = activity;
        // Registered for the whole application; onActivityDestroyed removes it only when the
        // destroyed activity is this host.
        mActivity.getApplication().registerActivityLifecycleCallbacks(this);

        mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = new AtomicReference<>(NullConsentListener.INSTANCE);

        mWebView = new WebView(mActivity);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mDialog.setContentView(mWebView);
        // The back key cannot close the dialog; it closes through a "dismiss" action from the page
        // or through destruction of the host.
        mDialog.setCancelable(false);

        // JavaScript must be on for the javascript: command that updateDialogContent loads, and
        // for the form's own scripts.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            boolean isInternalRedirect;

            @Override
            public void onLoadResource(WebView view, String url) {
                handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (isConsentFormUrl(url)) {
                    handleUrl(url);
                    return true;
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isConsentFormUrl(url)) {
                    handleUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (!isInternalRedirect) {
                    updateDialogContent(view);
                }
                super.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Converts the newer callback into the older signature so both go through one
                // error path.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {
                // "consent://" urls are internal redirects of the form and are not errors.
                if (isConsentFormUrl(failingUrl)) {
                    return;
                }
                System.out.println("WebViewClient::onReceivedError: " + failingUrl);

                // Failures of http(s) and extension resources don't abort the form.
                if (failingUrl.startsWith("http") || failingUrl.startsWith("chrome-extension")) {
                    return;
                }
                // Only failures on other schemes end the form: the description becomes the
                // exception message, and the status is null.
                Exception e = new Exception(errorDescription);
                onConsentStatusEventReceived(null, e);
            }

            private boolean isConsentFormUrl(String url) {
                return !TextUtils.isEmpty(url) && url.startsWith("consent://");
            }

            private void handleUrl(String url) {
                if (!isConsentFormUrl(url)) {
                    return;
                }

                isInternalRedirect = true;

                Uri uri = Uri.parse(url);
                String action = uri.getQueryParameter("action");
                String status = uri.getQueryParameter("status");
                String browserUrl = uri.getQueryParameter("url");

                // Actions other than these four are ignored. The "url" parameter is read for every
                // action but is used only by "browser".
                switch (action) {
                    case "dismiss":
                        // Cleared before dismissal so that the next form loaded into this WebView
                        // gets its config injected again.
                        isInternalRedirect = false;
                        handleDismiss(status);
                        break;
                    case "load_complete":
                        handleLoadComplete(status);
                        break;
                    case "browser":
                        handleOpenBrowser(browserUrl);
                        break;
                    case "event":
                        handleEvent(status);
                        break;
                }
            }
        });
    }

    /**
     * Shows the consent dialog and loads the form described by the config.
     *
     * @param jsonConfig string containing the form config.
     * @param listener   the consent status listener.
     */
    public void showConsent(final String jsonConfig, final IConsentListener listener) {
        // A null listener is replaced by the no-op one. The listener is set before the dialog is
        // shown, so a show failure in doShowConsent reaches this caller.
        mListener.set(listener != null ? listener : NullConsentListener.INSTANCE);
        doShowConsent();
        // Runs after the dialog is showing. A malformed jsonConfig throws out of showConsent while
        // the dialog is already up.
        load(jsonConfig);
    }

    /**
     * Utility method that gets the Application String Name.
     *
     * @param context the app context
     * @return the application name
     */
    private static String getApplicationName(Context context) {
        // Returns the label the package manager resolves for the app, which is what the launcher
        // shows.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Utility method that gets the Application icon data URI (base64) string
     *
     * @param context the app context
     * @return the application icon data URI.
     */
    private static String getAppIconURIString(Context context) {
        // The app icon
        Drawable iconDrawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // Draws the icon at its intrinsic size onto an ARGB bitmap. PNG is lossless, so the
        // quality value of 100 has no effect. With Base64.DEFAULT the encoded text contains line
        // breaks, and these are JSON-escaped when the string is placed in formInfo.
        Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(),
                                            iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Builds a javascript: URL in which argumentsJSON is nested as a string, not an object. For
     * example, command "setUpConsentDialog" with info {"plat":"android"} yields
     * setUpConsentDialog({"args":{"info":"{\"plat\":\"android\"}"}}), so the page must parse info
     * itself.
     */
    private static String createJavascriptCommandAndDismissOnError(String command, String argumentsJSON) {
        JSONObject json = new JSONObject();

        // Set params
        try {
            JSONObject args = new JSONObject();
            args.put("info", argumentsJSON);
            json.put("args", args);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // A script error dismisses the form with an error status.
        String script = String.format("%s(%s)", command, json.toString());
        return "javascript:try{" + script + "}catch(e){window.location.href=\"consent://consent/?action=dismiss&status=Error%3A+\" + encodeURIComponent(e);}";
    }

    private void load(final String jsonConfig) {
        try {
            // A JSONException goes through Common.propagate, and what it returns is thrown;
            // mConfig keeps its previous value in that case.
            mConfig = new JSONObject(jsonConfig);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // When no URL is configured, the bundled asset template is used.
        final String htmlTemplateUrlString = mConfig.optString("consent_form_url", "file:///android_asset/consentform.html");
        final boolean isAsset = htmlTemplateUrlString.startsWith("file:///android_asset");
        Runnable read = new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream;
                    if (isAsset) {
                        inputStream = mActivity.getAssets().open(htmlTemplateUrlString.substring("file:///android_asset/".length()));
                    } else {
                        URL htmlUrl = new URL(htmlTemplateUrlString);
                        inputStream = htmlUrl.openStream();
                    }

                    // Reads the whole stream into memory in 1024-byte chunks until read returns
                    // -1, then decodes it as UTF-8.
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }

                    final String htmlData = result.toString("UTF-8");
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Loads the page on the UI thread, as WebView calls require. When the
                            // page finishes, onPageFinished injects the config.
                            mWebView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", null);
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, such as a missing asset, a malformed URL or an I/O error, is
                    // reported on the UI thread with a null status.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConsentStatusEventReceived(null, e);
                        }
                    });
                }
            }
        };
        // A remote template is read on a worker thread, as Android allows no network access on the
        // UI thread. The page or the error then goes back to the UI thread.
        if (isAsset) {
            // An asset read runs on the calling thread, so a failure there reaches the listener
            // before load returns.
            read.run();
        } else {
            new Thread(read).start();
        }
    }

    private void doShowConsent() {
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Hardware acceleration is turned on for the dialog window, which the WebView renders
        // into.
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (Build.VERSION.SDK_INT < 16) {
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // The window shows without focus and becomes focusable again once show() returns; see
            // clearFlags below.
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Sticky immersive full screen: status and navigation bars are hidden.
            mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                                     View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                                     View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
                // On Android 9 and later the dialog may draw into the display cutout along the
                // short edges.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                mDialog.getWindow().setAttributes(layoutParams);
            }
        }

        // Together with the transparent WebView background, this lets the activity show through
        // wherever the form draws nothing.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        mDialog.show();
        // If the dialog is not showing after show(), the failure is reported. The WebView still
        // loads the form, since load runs afterwards.
        if (!mDialog.isShowing()) {
            Exception e = new Exception("Consent form could not be displayed.");
            onConsentStatusEventReceived(null, e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void onConsentStatusEventReceived(String status, Throwable throwable) {
        // The listener is called first and then replaced, so later status reports go to the no-op
        // listener until showConsent sets a new one.
        mListener.get().onConsentStatusReceived(status, throwable);
        // Do not use same instance for further use (the caller is responsible for setting
        // the consent listener when calling showConsent again)
        mListener.set(NullConsentListener.INSTANCE);
    }

    private void updateDialogContent(WebView webView) {
        // Copies every config key and then fills "app_name" and "app_icon" only when they are
        // missing or empty. "plat" is always set to "android", which overwrites any configured
        // value. For example, {"app_name":""} gets the package manager label.
        JSONObject formInfo = new JSONObject();
        try {
            JSONObject cfg = mConfig;
            if (cfg != null) {
                for (Iterator<String> it = cfg.keys(); it.hasNext(); ) {
                    String k = it.next();
                    formInfo.put(k, cfg.get(k));
                }
            }

            String appName = formInfo.optString("app_name");
            String appIcon = formInfo.optString("app_icon");

            if (TextUtils.isEmpty(appName)) {
                formInfo.put("app_name", getApplicationName(mActivity));
            }
            if (TextUtils.isEmpty(appIcon)) {
                formInfo.put("app_icon", getAppIconURIString(mActivity));
            }
            formInfo.put("plat", "android");
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        String argumentsJSON = formInfo.toString();
        String javascriptCommand = createJavascriptCommandAndDismissOnError("setUpConsentDialog", argumentsJSON);
        // Loading a javascript: URL runs the command inside the current page instead of navigating
        // away.
        webView.loadUrl(javascriptCommand);
    }

    /**
     * An empty status or one that contains "Error" is reported as a failure, but the dialog stays
     * open. Any other status is ignored.
     */
    private void handleLoadComplete(String status) {
        if (TextUtils.isEmpty(status)) {
            Exception e = new Exception("No information");
            onConsentStatusEventReceived(null, e);
        } else if (status.contains("Error")) {
            Exception e = new Exception(status);
            onConsentStatusEventReceived(null, e);
        }
    }

    private void handleOpenBrowser(String urlString) {
        // A missing url parameter is reported as an error, and the form stays open.
        if (TextUtils.isEmpty(urlString)) {
            Exception e = new Exception("No valid URL for browser navigation.");
            onConsentStatusEventReceived(null, e);
            return;
        }

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            mActivity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Exception e2 = new Exception("No Activity found to handle browser intent.");
            onConsentStatusEventReceived(null, e2);
        }
    }

    private void handleDismiss(String status) {
        // The dialog closes in every case before the outcome is reported. A status without "Error"
        // reaches the listener as the consent status, with a null throwable.
        mDialog.dismiss();

        if (TextUtils.isEmpty(status)) {
            Exception e = new Exception("No information provided.");
            onConsentStatusEventReceived(null, e);
        } else if (status.contains("Error")) {
            Exception e = new Exception(status);
            onConsentStatusEventReceived(null, e);
        } else {
            onConsentStatusEventReceived(status, null);
        }
    }

    private void handleEvent(String event) {
        // Events are passed on without resetting the listener, so one form can send many of them.
        // After a status report they reach only the no-op listener.
        mListener.get().onConsentEventReceived(event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Pass
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Pass
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Immersive flags are reapplied when the host resumes. The null check matters because
        // onActivityDestroyed can clear mDialog.
        if (activity == mActivity && mDialog != null && Build.VERSION.SDK_INT >= 16) {
            mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                                     View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                                     View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pass
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pass
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Pass
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The host's end also ends this form's watch on the application's activities.
        if (activity == mActivity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        // The dialog is dropped only if it was showing.
        if (activity == mActivity && mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Once it is cleared, onActivityResumed's null check skips the dialog.
            mDialog = null;
        }
    }
}
