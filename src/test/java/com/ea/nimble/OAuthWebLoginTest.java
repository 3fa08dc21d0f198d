/*
 * Runs the OAuth web login when no custom-tabs browser is present, so WebView shows the URL in its
 * embedded view. Its WebViewClient lets ordinary pages load and stops at the redirect, which
 * answers the caller with the full URL and finishes the activity. An empty redirect, or backing
 * out, answers the caller with "". All answers go to one list, so the final check covers three
 * logins in order.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** OAuth web login; with no custom-tabs browser on the device the embedded web view catches the redirect. */
@RunWith(RobolectricTestRunner.class)
public class OAuthWebLoginTest {
    /**
     * Collects every answer across the three logins of the test, in order.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Each call consumes the next activity the game started, checks that it is WebView and builds
     * it.
     */
    private ActivityController<WebView> showAuthView(UFCMainActivity game, String url, String redirect) {
        WebView.showAuthView(url, redirect, answers::add);
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(WebView.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(WebView.class, shown).setup();
    }

    @Test
    public void theWebViewCatchesTheRedirectAndFailuresAnswerEmpty() {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();

        WebView login = showAuthView(game, "https://accounts.example.com/auth", "https://game.example.com/done").get();
        // Without a custom-tabs browser, the embedded view loads the auth URL itself.
        assertEquals("https://accounts.example.com/auth", shadowOf(login.m_webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(login.m_webView).getWebViewClient();
        // A page other than the redirect is left to load (false) and produces no answer.
        assertFalse(client.shouldOverrideUrlLoading(login.m_webView, "https://accounts.example.com/password"));
        assertTrue(answers.isEmpty());
        // The redirect URL followed by a query is intercepted (true), answered and the activity
        // finished.
        assertTrue(client.shouldOverrideUrlLoading(login.m_webView, "https://game.example.com/done?code=42"));
        assertTrue(login.isFinishing());
        assertEquals(List.of("https://game.example.com/done?code=42"), answers);

        // no redirect given, or the player backs out: the caller hears ""
        assertTrue(showAuthView(game, "https://accounts.example.com/auth", "").get().isFinishing());
        WebView backedOut = showAuthView(game, "https://accounts.example.com/auth", "https://game.example.com/done").get();
        // Backing out finishes the activity and answers "".
        backedOut.onBackPressed();
        assertTrue(backedOut.isFinishing());
        // One answer from each of the three logins, in the order they were made.
        assertEquals(List.of("https://game.example.com/done?code=42", "", ""), answers);
    }
}
