/*
 * Runs the OAuth web login on a device that offers a custom-tabs browser. The setup registers the
 * browser's service, then starts showAuthView. The WebView activity, instead of building its
 * embedded view, starts CustomTabActivity for a result, and CustomTabActivity opens the auth URL
 * in that browser. Each test ends the tab in one of two ways: by returning without a redirect, or
 * through CustomTabRedirectActivity forwarding the app-scheme redirect. It then feeds the tab's
 * result back to WebView and checks what the caller hears.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** OAuth web login with a custom-tabs browser on the device: a non-http redirect goes through CustomTabActivity. */
@RunWith(RobolectricTestRunner.class)
public class OAuthCustomTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private ActivityController<WebView> login;
    private ShadowActivity.IntentForResult tab;
    private ActivityController<CustomTabActivity> customTab;

    @Before
    public void theCustomTabOpensTheUrl() {
        // Declares a browser package with a custom-tabs service, so the login code finds a
        // custom-tabs browser on the device.
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForService(browser,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // a browser's warm-up service is a binder that Robolectric cannot give: binding fails, no session
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();

        // The redirect uses the app's own scheme, not http, which sends the flow through the
        // custom tab; answers::add receives the caller's final string.
        WebView.showAuthView("https://accounts.example.com/auth", "com.ea.gp.easportsufc2://login", answers::add);
        // Builds WebView from the intent the game activity started.
        login = Robolectric.buildActivity(WebView.class, shadowOf(game).getNextStartedActivity()).setup();
        tab = shadowOf(login.get()).getNextStartedActivityForResult();
        assertEquals(CustomTabActivity.class.getName(), tab.intent.getComponent().getClassName());
        // With a custom tab in use, the embedded web view is never created.
        assertNull(login.get().m_webView);

        customTab = Robolectric.buildActivity(CustomTabActivity.class, tab.intent).setup();
        Intent opened = shadowOf(customTab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.android.chrome", opened.getPackage());
        // The auth URL is opened by ACTION_VIEW and pinned to the browser package found above.
        assertEquals("https://accounts.example.com/auth", opened.getDataString());
        // The tab stays open, waiting for the redirect or for the player to return.
        assertFalse(customTab.get().isFinishing());
    }

    /**
     * Precondition: the tab has already finished. Its result code and intent are handed to WebView
     * as an activity result, and WebView then answers the caller and finishes.
     */
    private void answerTheLogin() {
        assertTrue(customTab.get().isFinishing());
        shadowOf(login.get()).receiveResult(tab.intent, shadowOf(customTab.get()).getResultCode(),
                shadowOf(customTab.get()).getResultIntent());
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void closingTheTabAnswersEmpty() {
        // the player closes the tab and comes back: the caller hears ""
        customTab.pause().resume();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(customTab.get()).getResultCode());
        answerTheLogin();
        // The cancelled result reaches the caller as an empty string.
        assertEquals(List.of(""), answers);
    }

    @Test
    public void theBrowsersRedirectAnswersTheCallerWithTheUrl() {
        // the browser reaches the redirect URL: Android opens the app's activity for its scheme
        String redirect = "com.ea.gp.easportsufc2://login?code=4%2F0Ab&state=st-81";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable VIEW intent checks that the manifest declares
        // CustomTabRedirectActivity for the app's scheme.
        String handler = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(CustomTabRedirectActivity.class.getName(), handler);
        // setClassName makes the intent explicit, which Robolectric needs to build the activity.
        Activity redirected = Robolectric.buildActivity(CustomTabRedirectActivity.class, view.setClassName(app, handler)).setup().get();
        // The redirect activity finishes at once after forwarding the URL.
        assertTrue(redirected.isFinishing());

        Intent back = shadowOf(redirected).getNextStartedActivity();
        assertEquals(CustomTabActivity.class.getName(), back.getComponent().getClassName());
        // The forwarding intent reaches the tab that is already running, through onNewIntent.
        customTab.newIntent(back);
        assertEquals(Activity.RESULT_OK, shadowOf(customTab.get()).getResultCode());
        answerTheLogin();
        // The caller receives the full redirect URL, query included.
        assertEquals(List.of(redirect), answers);
    }
}
