/*
 * Drives the app-tracking plug-in through bus messages, using TrackingHost for its bus, creation,
 * commands, recorded Singular calls and Firebase events. One test sends commands and then a
 * lifecycle destroy. The other tests run a config server subscriber that answers the plug-in's
 * "configRequested" with a "reconfigure", or answer with malformed JSON. One gives no answer at
 * all, so the app's own config is used after the timeout.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.singular.sdk.Singular;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's other parts command the plug-in over the bus, and may send it a config of their own. */
@RunWith(RobolectricTestRunner.class)
public class BusCommandsTest {
    /**
     * The helper's config with config updates turned on, so the plug-in asks the bus for a config
     * before it starts.
     */
    private static final String APP_CONFIG = TrackingHost.config("").replace("\"configUpdate\":true", "\"configUpdate\":false");
    private final TrackingHost host = new TrackingHost();
    private IGluAppTracking tracking;

    private Object configServer;

    /**
     * Destroys whatever the test left. It also unsubscribes the config server, so that it cannot
     * answer a later test's request on the same bus.
     */
    @After
    public void destroy() {
        if (tracking != null) {
            tracking.destroy();
        }
        if (configServer != null) {
            host.bus.unsubscribe(configServer);
        }
    }

    /** The app's config server: it answers the plug-in's config request with this config. */
    private void answerConfigRequests(String jsonConfig) {
        // Answers only "configRequested". The reply is a "reconfigure" on the plug-in's command
        // channel, carrying the given JSON unchanged with source "server".
        configServer = host.bus.subscribe(host.bus.globalToken(), "@configServer", List.of("#csdk.gluAppTracking.evt"),
                (eventBus, token, id, event) -> {
                    if ("configRequested".equals(event.get("action"))) {
                        eventBus.publish(token, Map.of("channel", "#csdk.gluAppTracking", "action", "reconfigure",
                                "data", Map.of("jsonConfig", jsonConfig, "source", "server")));
                    }
                });
    }

    @Test
    public void commandsReachSingularAndFirebaseAndAnUnknownOneChangesNothing() {
        // Config updates stay disabled here, so no config request is made and the commands act at
        // once.
        tracking = host.create(TrackingHost.config(""), null);

        host.command("logEvent", Map.of("name", "match_start"));
        // Sent between known commands. The expected Singular list below has no entry for it.
        host.command("noSuchCommand", Map.of());
        host.command("trackRevenue", Map.of("sku", "gems_100", "localizedCurrencyCode", "EUR", "localizedPrice", 4.49,
                "price", 4.99, "data", new HashMap<>()));
        host.command("setUserID", Map.of("id", "player-9"));
        host.command("setPushToken", Map.of("val", "token-9"));
        host.command("updateGDPRConsentStatus", Map.of("gdprApplies", true, "eaTargetedMarketing", true));

        // The sublist skips the init line at index 0. setUserID leads to both the custom user id
        // and a session_attribution event. Revenue goes to Singular with the localized price and
        // currency, and the sku goes into its data.
        assertEquals(List.of("event match_start", "revenue 4.49 EUR {iap_pack=gems_100}", "custom user id player-9",
                "event session_attribution", "fcm token token-9"), TrackingHost.singular().subList(1, 6));
        assertEquals(Map.of("eventName", "trackRevenue", "price", 4.99, "sku", "gems_100"), host.firebase("trackRevenue"));
        // The GDPR update leaves Singular's data sharing limited.
        assertTrue(Singular.getLimitDataSharing());

        // A lifecycle destroy on the bus tears the plug-in down without any call from its owner.
        host.bus.publish(host.bus.globalToken(), Map.of("channel", "#lifecycle.evt", "action", "destroy"));
        assertEquals(Map.of("name", "GluAppTracking"), host.data("#sdk.evt destroyed"));
        // The owner destroys it too, later: nothing is left to tear down.
        tracking.destroy();
        // The count stays at 1, so the owner's later destroy publishes no second "destroyed".
        assertEquals(1, host.count("#sdk.evt destroyed"));
        tracking = null;
    }

    @Test
    public void theBusAnswersTheConfigRequest() {
        // The server's config differs only in its API key, so the init line shows which config was
        // used.
        answerConfigRequests(APP_CONFIG.replace("app-key", "server-key"));

        tracking = host.create(APP_CONFIG, null);
        assertEquals("init server-key for com.ea.gp.easportsufc2", TrackingHost.singular().get(0));
    }

    @Test
    public void aMalformedConfigFromTheBusLeavesTrackingUncreated() {
        answerConfigRequests("{\"csdk\":");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Creation work runs on another thread. An uncaught failure there reaches this default
        // handler and is kept.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));

        // The object is not kept, so @After does not destroy it. The truncated JSON from the bus
        // must stop init, and the log call must not reach Singular.
        new GluAppTrackingFactory(host.game.get()).createAppTracking(APP_CONFIG, null).logEvent("lost");
        TrackingHost.await(() -> failure.get() != null);
        assertNull(host.data("#sdk.evt initialized"));
        assertTrue(TrackingHost.singular().isEmpty());
    }

    @Test
    public void withoutAnAnswerTheAppsConfigIsUsedAfterTheTimeout() {
        tracking = new GluAppTrackingFactory(host.game.get()).createAppTracking(APP_CONFIG, null);
        // The request carries the app's own config, with its API key, in jsonConfig.
        assertTrue(host.data("#csdk.gluAppTracking.evt configRequested").get("jsonConfig").toString()
                .contains("\"apiKey\":\"app-key\""));

        // Moves the main looper's clock on by 5 s, so the wait for an answer runs out without real
        // time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TrackingHost.await(() -> host.data("#sdk.evt initialized") != null);
        assertEquals("init app-key for com.ea.gp.easportsufc2", TrackingHost.singular().get(0));
    }
}
