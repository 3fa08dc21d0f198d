/*
 * Shows a full-screen translucent dialog that hosts an Android WebView, loads a page into it, and
 * reports one outcome to a listener. show() first builds the dialog and WebView. load() then hands
 * http(s) URLs straight to the WebView, or reads an asset or other URL into a string and loads
 * that string. The nested client reacts to page finish, errors and navigation, and reads the
 * optional "script", "scheme" and "largeFileFilter" keys from mConfig, which is parsed from the
 * JSON passed to show. onStatusReceived delivers to the current listener and then swaps in
 * NullWebViewListener.INSTANCE, so later reports for the same show go there instead.
 */
package csdk.glucentralservices.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class WebView {
    //region Construction
    private final Activity mActivity;
    /**
     * Never null, because show() substitutes NullWebViewListener.INSTANCE for a null listener; the
     * reference is reset after the first report.
     */
    private AtomicReference<IWebViewListener> mListener;

    public WebView(final Activity activity) {
        mActivity = activity;
        mListener = new AtomicReference<>(NullWebViewListener.INSTANCE);
    }
    //endregion

    //region View lifecycle
    private JSONObject mConfig;
    private android.webkit.WebView mWebView;
    private Dialog mDialog;

    /**
     * showDialog() must run before load() because it creates mWebView, which load() dereferences.
     * The listener is stored first so that failures raised while showing or loading reach it.
     */
    public void show(String url, String jsonConfig, IWebViewListener listener) {
        mListener.set(listener != null ? listener : NullWebViewListener.INSTANCE);
        showDialog();
        load(url, jsonConfig);
    }

    private void load(String url, String jsonConfig) {
        try {
            // Parsed before the url check because the client callbacks read mConfig; a malformed
            // jsonConfig throws JSONException, which is caught below and reported through
            // onLoaded.
            mConfig = new JSONObject(jsonConfig);

            if (TextUtils.isEmpty(url)) {
                onLoaded(new Exception("url is not set"));
            } else if (url.startsWith("http")) {
                mWebView.loadUrl(url);
            } else {
                InputStream inputStream = null;

                String htmlData;

                try {
                    if (url.startsWith("file:///android_asset")) {
                        inputStream = mActivity.getAssets().open(url.substring("file:///android_asset/".length()));
                    } else {
                        URL realUrl = new URL(url);
                        inputStream = realUrl.openStream();
                    }

                    // Copies the stream in 1024-byte chunks until read() returns -1, then decodes
                    // the whole buffer as UTF-8.
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }

                    htmlData = result.toString("UTF-8");
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

                mWebView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", null);
            }
        } catch (Exception ex) {
            // Any failure, including an IOException while opening or reading the stream, dismisses
            // the dialog and reports the error via onLoaded.
            onLoaded(ex);
        }
    }

    private void showDialog() {
        createWebView();

        mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setContentView(mWebView);
        mDialog.setCancelable(true);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Below Jelly Bean the window is simply made full-screen. From Jelly Bean on, the window
        // is non-focusable while it is shown, immersive flags hide the status and navigation bars,
        // and the flag is cleared after show() below so the dialog can take focus again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mDialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        // The transparent window background, together with the WebView's transparent background,
        // lets the activity show through wherever the page itself is transparent.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A back press or other cancel reports the status "gluact:dismiss" with no error.
                onStatusReceived("gluact:dismiss", null);
            }
        });
        mDialog.show();

        // If show() did not make the dialog visible, the error is reported at once; show() still
        // calls load() afterwards.
        if (!mDialog.isShowing()) {
            Exception ex = new Exception("Dialog of WebView could not be displayed.");
            onLoaded(ex);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void createWebView() {
        mWebView = new android.webkit.WebView(mActivity);
        mWebView.setBackgroundColor(0);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
    }

    /**
     * Reached when navigation matches the configured scheme; the full intercepted URL becomes the
     * status.
     */
    private void onDismissed(String status) {
        mDialog.dismiss();
        onStatusReceived(status, null);
    }

    /**
     * A null error means the page finished, so the optional script is injected; any error
     * dismisses the dialog and reports only the error.
     */
    private void onLoaded(Throwable error) {
        if (error == null) {
            runScript();
        } else {
            mDialog.dismiss();
            onStatusReceived(null, error);
        }
    }

    private void onStatusReceived(String status, Throwable error) {
        mListener.get().onStatusReceived(status, error);
        mListener.set(NullWebViewListener.INSTANCE);
    }

    private void runScript() {
        // A missing or empty "script" runs nothing. Otherwise the script is wrapped in a 1 ms
        // setTimeout, e.g. "init()" becomes "setTimeout(function(){init();}, 1);".
        String script = mConfig.optString("script", "");
        if (script == null || script.length() == 0)
            return;

        script = String.format("setTimeout(function(){%s;}, 1);", script);

        // On Android API >= 19 Use evaluateJavascript.
        // On Android API < 19 Use loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mWebView.loadUrl("javascript:" + script);
        }
    }
    //endregion

    //region Nested types
    private class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onLoadResource(android.webkit.WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            // Delegates to the string overload so both callback signatures apply the same scheme
            // rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // A url that starts with the configured "scheme" is consumed: returning true stops the
            // WebView from navigating, and the url is reported. An empty scheme intercepts
            // nothing.
            String scheme = mConfig.optString("scheme", "");
            if (scheme.length() > 0 && url.startsWith(scheme)) {
                onDismissed(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            onLoaded(null);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
            // Unwraps the request-based error into the older signature so both paths share the
            // filter below.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String errorDescription, String failingUrl) {
            // Errors for urls containing the "largeFileFilter" substring are ignored and leave the
            // dialog open; any other error ends the session with its description as the message.
            String largeFileFilter = mConfig.optString("largeFileFilter", "");
            if (largeFileFilter != null && largeFileFilter.length() != 0 && failingUrl.contains(largeFileFilter)) {
                return;
            }
            System.out.println("WebViewClient::onReceivedError: " + failingUrl);
            onLoaded(new Exception(errorDescription));
        }
    }
    //endregion
}
