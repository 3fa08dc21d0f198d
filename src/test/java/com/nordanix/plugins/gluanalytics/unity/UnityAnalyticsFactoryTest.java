/*
 * Creates analytics clients the way Unity does, through UnityAnalyticsFactory. One client waits
 * for the bus to send its config and then starts a session. Other configs are refused with the
 * exceptions and messages checked here. A client whose config disables it gives empty ids.
 */
package com.nordanix.plugins.gluanalytics.unity;

import static com.nordanix.plugins.gluanalytics.AnalyticsWorld.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsWorld;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Unity creates the analytics client from its JSON config. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsWorld.ProcessMemory.class)
public class UnityAnalyticsFactoryTest {

    @Test
    public void unityCreatesAClientThatStartsASession() throws Exception {
        // With no extra settings config updates stay on, so the client asks the bus for its config
        // before it starts.
        Analytics analytics = start("");
        // Central services answer the plug-in's config request with the config to use.
        awaitBus("#csdk.gluAnalytics.evt configRequested");
        // The test plays the config server and answers with the same config, marked as coming from
        // the server.
        command("#csdk.gluAnalytics", "reconfigure", Map.of("jsonConfig", config(""), "source", "server"));
        awaitBus("#sdk.evt initialized");
        awaitBus("#csdk.gluAnalytics.evt analyticsDeviceID");
        awaitRecord("\"n\":\"SESSION_START\"");
        assertEquals("ufc", analytics.getAnalyticsApplicationName());
        // The config sets no environment, and the client reports QA.
        assertEquals("QA", analytics.getAnalyticsEnvironment());
        assertFalse(analytics.getAnalyticsDeviceIdentifier().isEmpty());
    }

    @Test
    public void badConfigsAreRefused() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityAnalyticsFactory factory = new UnityAnalyticsFactory();
        // A runtime config that is not JSON is refused before anything else is checked.
        assertThrows(RuntimeException.class, () -> factory.createAnalytics("{}", "{not json"));
        // An empty config with a null runtime config fails on the missing application name.
        IllegalArgumentException noName = assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics("{}", null));
        assertEquals("GluAnalytics applicationName can't be empty.", noName.getMessage());
        // An environment given as DEV is refused by name.
        IllegalArgumentException env = assertThrows(IllegalArgumentException.class, () -> factory.createAnalytics(
                "{\"csdk\":{\"gluAnalytics\":{\"gluAnalytics\":{\"applicationName\":\"ufc\",\"environment\":\"DEV\"}}}}", ""));
        assertEquals("unsupported environment: DEV", env.getMessage());
    }

    @Test
    public void aDisabledClientRecordsNothing() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // No local server runs for this test: csdk.disabled.gluAnalytics turns the client off, and
        // logging through it still returns normally.
        Analytics analytics = new UnityAnalyticsFactory().createAnalytics("{\"csdk\":{\"disabled\":{\"gluAnalytics\":true}}}", null);
        UnityAnalyticsUtil.logEvent(analytics, "evt", "LEVEL_UP", null, null, "3", null, null);
        assertEquals("", analytics.getAnalyticsDeviceIdentifier());
        assertEquals("", analytics.getSessionIdentifier());
    }
}
