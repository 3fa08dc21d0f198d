package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** N4 with a custom-tabs browser on the device: a non-http redirect goes through CustomTabActivity. */
@RunWith(RobolectricTestRunner.class)
public class OAuthCustomTabTest {
    @Test
    public void theCustomTabOpensTheUrlAndClosingItAnswersEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForService(browser,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // a browser's warm-up service is a binder that Robolectric cannot give: binding fails, no session
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        List<String> answers = new ArrayList<>();

        WebView.showAuthView("https://accounts.example.com/auth", "ufcgame://done", answers::add);
        ActivityController<WebView> login = Robolectric.buildActivity(WebView.class, shadowOf(game).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult tab = shadowOf(login.get()).getNextStartedActivityForResult();
        assertEquals(CustomTabActivity.class.getName(), tab.intent.getComponent().getClassName());
        assertNull(login.get().m_webView);

        ActivityController<CustomTabActivity> customTab = Robolectric.buildActivity(CustomTabActivity.class, tab.intent).setup();
        Intent opened = shadowOf(customTab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals("https://accounts.example.com/auth", opened.getDataString());
        assertFalse(customTab.get().isFinishing());

        // the player closes the tab and comes back: the caller hears ""
        customTab.pause().resume();
        assertTrue(customTab.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(customTab.get()).getResultCode());
        shadowOf(login.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        assertTrue(login.get().isFinishing());
        assertEquals(List.of(""), answers);
    }
}
