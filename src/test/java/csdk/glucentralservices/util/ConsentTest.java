package csdk.glucentralservices.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import csdk.glucentralservices.consent.ConsentUI;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The consent dialog (AndroidPlatform.showConsent) and Google's consent form and info (UMP). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineCallbacks.class)
public class ConsentTest {
    private ActivityController<Activity> host;
    private Activity activity;
    private AndroidPlatform platform;

    @Before
    public void startPlatform() {
        EngineCallbacks.calls.clear();
        // Each test starts as a fresh process, before the consent region is detected.
        AndroidPlatform.mCMPRegionDetectedSemaphore = null;
        AndroidPlatform.mCMPRegionDetected = false;
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        platform = new AndroidPlatform(activity);
    }

    @Test
    public void theConsentFormShowsTheAppAndReportsTheChoice() throws Exception {
        // The first id receives the final result and the second receives each event, as the
        // reports below show.
        platform.showConsent(1, 2, activity, "{\"privacy_policy_url\":\"https://localhost/privacy\"}");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content view.
        WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(view);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("function setUpConsentDialog("));
        WebViewClient client = page.getWebViewClient();
        // Finishing the page makes the platform load a javascript: URL that passes the config, the
        // app icon and the platform to setUpConsentDialog inside a try.
        client.onPageFinished(view, "");
        String setUp = page.getLastLoadedUrl();
        assertTrue(setUp, setUp.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
        // The platform field appears with escaped quotes because the info object is embedded as a
        // JSON string.
        assertTrue(setUp, setUp.contains("privacy_policy_url") && setUp.contains("app_icon") && setUp.contains("plat\\\":\\\"android"));

        // What the page's script does: it tells of its load, then of the player's choice.
        assertTrue(client.shouldOverrideUrlLoading(view, "consent://consent/?action=load_complete&status=loaded"));
        assertTrue(client.shouldOverrideUrlLoading(view, "consent://consent/?action=event&status=accepted_clicked"));
        // dismiss closes the dialog and reports the status to the result id, after which both
        // callbacks are deleted.
        assertTrue(client.shouldOverrideUrlLoading(view, "consent://consent/?action=dismiss&status=accepted"));

        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("consentEvent 2 accepted_clicked", "consent 1 accepted", "deleteConsentCallbacks 1 2"),
                EngineCallbacks.await(3));

        // Closing the game lets go of the form.
        host.destroy();
        // The application's registered lifecycle callbacks are read by reflection to check that
        // none of them is a ConsentUI.
        List<?> watchers = ReflectionHelpers.getField(activity.getApplication(), "mActivityLifecycleCallbacks");
        assertTrue(watchers.stream().noneMatch(watcher -> watcher instanceof ConsentUI));
    }

    @Test
    public void aRemoteConsentFormIsReadWhileTheScreenGoesOn() throws Exception {
        // The server holds its reply until release is counted down, for 5 s at most.
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form.html", exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answered.set(true);
            byte[] page = "<html>remote form</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            platform.showConsent(9, 10, activity,
                    "{\"consent_form_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/form.html\"}");
            shadowOf(Looper.getMainLooper()).idle();
            // idle returned while the request was still unanswered, so fetching the form does not
            // hold up the main looper.
            assertFalse(answered.get());

            release.countDown();
            // The dialog already exists before the page has arrived.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ShadowWebView page = shadowOf((WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
            // Polls up to 1000 times, 10 ms apart, running the main looper until the fetched page
            // has been loaded.
            for (int i = 0; i < 1000 && page.getLastLoadDataWithBaseURL() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("<html>remote form</html>", page.getLastLoadDataWithBaseURL().data);
        } finally {
            // Stops the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void aConsentFormThatCannotBeReadEndsWithTheError() throws Exception {
        platform.showConsent(3, 4, activity, "{\"consent_form_url\":\"file:///android_asset/missing.html\"}");

        // The result id gets the unreadable file's name as its status, and then both callbacks are
        // deleted.
        assertEquals(Arrays.asList("consent 3 missing.html", "deleteConsentCallbacks 3 4"), EngineCallbacks.await(2));
    }

    @Test
    public void googlesFormAndConsentInfoAnswerEveryCaller() throws Exception {
        // Two requests made before the region is known both get the answer.
        platform.requestCMPConsentInfo(5, activity);
        platform.requestCMPConsentInfo(6, activity);
        // Both callers are answered, in either order, so the answers are sorted.
        List<String> answers = EngineCallbacks.await(2);
        answers.sort(null);
        assertEquals(Arrays.asList("cmpInfo 5 false", "cmpInfo 6 false"), answers);

        EngineCallbacks.calls.clear();
        platform.showCMPConsentForm(7, activity, false, false);
        platform.showCMPConsentForm(8, activity, true, false);
        answers = EngineCallbacks.await(2);
        answers.sort(null);
        // The two spaces in the first answer mark an empty field. With the third argument true,
        // the answer ends in an error code and message instead of null.
        assertEquals(Arrays.asList("cmpForm 7 false  null", "cmpForm 8 false null 1: Privacy options form is not required."), answers);
    }
}
