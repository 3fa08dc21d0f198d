package csdk.glucentralservices.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The consent dialog (AndroidPlatform.showConsent) and Google's consent form and info (UMP). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineCallbacks.class)
public class ConsentTest {
    private Activity activity;
    private AndroidPlatform platform;

    @Before
    public void startPlatform() {
        EngineCallbacks.calls.clear();
        // Each test starts as a fresh process, before the consent region is detected.
        AndroidPlatform.mCMPRegionDetectedSemaphore = null;
        AndroidPlatform.mCMPRegionDetected = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        platform = new AndroidPlatform(activity);
    }

    @Test
    public void theConsentFormShowsTheAppAndReportsTheChoice() throws Exception {
        platform.showConsent(1, 2, activity, "{\"privacy_policy_url\":\"https://localhost/privacy\"}");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(view);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("function setUpConsentDialog("));
        WebViewClient client = page.getWebViewClient();
        client.onPageFinished(view, "");
        String setUp = page.getLastLoadedUrl();
        assertTrue(setUp, setUp.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
        assertTrue(setUp, setUp.contains("privacy_policy_url") && setUp.contains("app_icon") && setUp.contains("plat\\\":\\\"android"));

        // What the page's script does: it tells of its load, then of the player's choice.
        assertTrue(client.shouldOverrideUrlLoading(view, "consent://consent/?action=load_complete&status=loaded"));
        assertTrue(client.shouldOverrideUrlLoading(view, "consent://consent/?action=event&status=accepted_clicked"));
        assertTrue(client.shouldOverrideUrlLoading(view, "consent://consent/?action=dismiss&status=accepted"));

        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("consentEvent 2 accepted_clicked", "consent 1 accepted", "deleteConsentCallbacks 1 2"),
                EngineCallbacks.await(3));
    }

    @Test
    public void aConsentFormThatCannotBeReadEndsWithTheError() throws Exception {
        platform.showConsent(3, 4, activity, "{\"consent_form_url\":\"file:///android_asset/missing.html\"}");

        assertEquals(Arrays.asList("consent 3 missing.html", "deleteConsentCallbacks 3 4"), EngineCallbacks.await(2));
    }

    @Test
    public void googlesFormAndConsentInfoAnswerEveryCaller() throws Exception {
        // Two requests made before the region is known both get the answer.
        platform.requestCMPConsentInfo(5, activity);
        platform.requestCMPConsentInfo(6, activity);
        List<String> answers = EngineCallbacks.await(2);
        answers.sort(null);
        assertEquals(Arrays.asList("cmpInfo 5 false", "cmpInfo 6 false"), answers);

        EngineCallbacks.calls.clear();
        platform.showCMPConsentForm(7, activity, false, false);
        platform.showCMPConsentForm(8, activity, true, false);
        answers = EngineCallbacks.await(2);
        answers.sort(null);
        assertEquals(Arrays.asList("cmpForm 7 false  null", "cmpForm 8 false null 1: Privacy options form is not required."), answers);
    }
}
