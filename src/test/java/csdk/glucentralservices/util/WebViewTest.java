/*
 * Calls AndroidPlatform.showWebView under Robolectric and checks the dialog it shows, the URL and
 * script the page gets, and the line the engine callback records when the view ends. Each test
 * clears EngineCallbacks.calls first. It then ends the view either through the client's URL hook
 * with the configured scheme or by pointing it at an asset that does not exist.
 */
package csdk.glucentralservices.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The engine's web view dialog (AndroidPlatform.showWebView). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineCallbacks.class)
public class WebViewTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and platform.
     * setup() takes the activity through create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AndroidPlatform platform = new AndroidPlatform(activity);

    @Before
    public void forgetCallbacks() {
        EngineCallbacks.calls.clear();
    }

    @Test
    public void showsThePageRunsItsScriptAndEndsOnTheConfiguredScheme() throws Exception {
        platform.showWebView(7, activity, "https://localhost/offers", "{\"scheme\":\"gluact:\",\"script\":\"start()\"}");
        // Idled so any main-thread work queued by showWebView runs before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(view);
        assertEquals("https://localhost/offers", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(view, "https://localhost/offers");
        // The configured script "start()" comes back wrapped in a 1 ms setTimeout, and only after
        // onPageFinished.
        assertEquals("setTimeout(function(){start();}, 1);", page.getLastEvaluatedJavascript());
        // A URL outside the configured scheme is not intercepted and loads as usual.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(view, "https://localhost/next"));

        // A URL with the "gluact:" scheme is intercepted. The dialog closes, and callback 7 gets
        // the whole URL with a null error.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(view, "gluact:close?reward=1"));
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("webView 7 gluact:close?reward=1 null"), EngineCallbacks.await(1));
    }

    @Test
    public void aMissingAssetEndsWithAnError() throws Exception {
        platform.showWebView(8, activity, "file:///android_asset/missing.html", "{}");

        // When the asset is missing, the result is null and the error is the file name.
        assertEquals(Collections.singletonList("webView 8 null missing.html"), EngineCallbacks.await(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
