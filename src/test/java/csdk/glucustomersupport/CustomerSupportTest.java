/*
 * Tests customer support as the engine creates it through NativeBridge. The nested Engine shadow
 * answers NativeBridge's native calls and records them. The support SDK's actions appear as log
 * lines, which helpshift() reads back, and a subscriber on the shared server event bus records
 * each event's channel and action. Config comes from the bus or, after 5 s with no answer, from
 * the JSON given at creation, so tests move the main looper's clock forward to reach that point.
 * Each test builds a fresh activity and subscription, and the subscription is removed afterwards.
 */
package csdk.glucustomersupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The engine creates customer support through NativeBridge and calls it; Helpshift is the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomerSupportTest.Engine.class)
public class CustomerSupportTest {
    /**
     * A JSON fragment with its closing brace left off, so a test can add more keys before it
     * closes the object.
     */
    static final String HELPSHIFT = "\"helpshift\":{\"appID\":\"game_platform\",\"domainName\":\"support.localhost\"";

    /** The engine's side of NativeBridge's native methods. */
    @Implements(NativeBridge.class)
    public static class Engine {
        /**
         * Static because the shadowed native methods are static; startGame clears it before each
         * test.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Returned to NativeBridge by getCurrentActivity; startGame points it at each test's fresh
         * activity.
         */
        static Activity activity;

        @Implementation
        protected static Activity getCurrentActivity(long nativeData) {
            return activity;
        }

        @Implementation
        protected static void onQueryNotificationCount(long nativeData, long notificationCount, String errorMessage) {
            calls.add("count " + nativeData + " " + notificationCount + " " + errorMessage);
        }

        @Implementation
        protected static void destroy(long nativeData) {
            calls.add("destroy " + nativeData);
        }
    }

    private final IServerEventBus bus = ServerEventBus.getShared();
    private final List<String> heard = new ArrayList<>();
    private Object listener;
    private ActivityController<Activity> game;

    @Before
    public void startGame() {
        Engine.calls.clear();
        // setup() runs create, start and resume, so the lifecycle test can later pause, stop and
        // start this controller.
        game = Robolectric.buildActivity(Activity.class).setup();
        Engine.activity = game.get();
        // Listens on the three .evt channels and turns each event into "channel action" in heard,
        // for example "#sdk.evt initialized".
        listener = bus.subscribe(bus.globalToken(), "@test",
                Arrays.asList("#sdk.evt", "#csdk.gluCustomerSupport.evt", "#csdk.gluCentralServices.evt"),
                (eventBus, token, id, event) -> heard.add(event.get("channel") + " " + event.get("action")));
    }

    @After
    public void stopListening() {
        bus.unsubscribe(listener);
    }

    private static IGluCustomerSupport create(String config, Map<String, Object> runtimeConfig) {
        // Wraps the fragment as the gluCustomerSupport section under csdk. Any brace opened inside
        // config, such as the one HELPSHIFT leaves open, must be closed by the caller.
        return new NativeBridge(7).createCustomerSupport("{\"csdk\":{\"gluCustomerSupport\":{" + config + "}}}", runtimeConfig);
    }

    private static List<String> helpshift() {
        // Idles first so log lines posted to the main thread are included. The log is then
        // cleared, so each call returns only what was said since the one before.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Helpshift")) {
            said.add(item.msg);
        }
        ShadowLog.clear();
        return said;
    }

    private void publish(String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", "#csdk.gluCustomerSupport");
        event.put("action", action);
        event.put("data", data);
        // Published under the global token on #csdk.gluCustomerSupport, the channel that support
        // reacts to for reconfigure, push token and consent events.
        bus.publish(bus.globalToken(), event);
    }

    @Test
    public void theEngineGetsTheUnreadCountOnceTheConfigIsIn() {
        NativeBridge bridge = new NativeBridge(7);
        IGluCustomerSupport support = bridge.createCustomerSupport("{\"csdk\":{\"gluCustomerSupport\":{" + HELPSHIFT + "}}}}",
                new HashMap<>(Collections.singletonMap("language", "en")));
        // Asked before any config is in, so neither the SDK log nor the engine hears anything yet.
        // The answer comes only after the config is applied.
        support.queryNotificationCount();
        assertEquals(Collections.emptyList(), helpshift());
        assertEquals(Collections.emptyList(), Engine.calls);

        // Nothing answers the config request on the bus, so the default config is taken after 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The install line comes first, then the language from the runtime config map.
        assertEquals(Arrays.asList("install game_platform support.localhost {\"enableLogging\":false}", "language en"), helpshift());
        assertEquals(Collections.singletonList("count 7 0 null"), Engine.calls);
        // Kept for the push service, which installs Helpshift in a process where the game has not run.
        assertEquals("game_platform", game.get().getSharedPreferences("hs_shared", 0).getString("hs_appID", null));

        support.destroy();
        bridge.destroy();
        // The second destroy adds nothing: the list below has "destroy 7" once.
        bridge.destroy();
        assertEquals(Arrays.asList("count 7 0 null", "destroy 7"), Engine.calls);
        assertEquals(Arrays.asList("#csdk.gluCustomerSupport.evt configRequested", "#sdk.evt initialized", "#sdk.evt destroyed"), heard);
    }

    @Test
    public void anEmptyConfigInstallsNothingAndLeavesNothingForThePushService() {
        // Has no gluCustomerSupport section and no runtime config, so even after the 5 s default
        // nothing is installed.
        IGluCustomerSupport support = new NativeBridge(7).createCustomerSupport("{}", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Collections.emptyList(), helpshift());
        assertNull(game.get().getSharedPreferences("hs_shared", 0).getString("hs_appID", null));
        support.destroy();
    }

    @Test
    public void aConfigFromTheBusComesFirstAndCanDisableSupport() {
        IGluCustomerSupport support = create(HELPSHIFT + "}", null);
        Map<String, Object> data = new HashMap<>();
        // Published before the 5 s timeout, this bus config wins over the creation config. It
        // disables support, so the later query and show reach neither the SDK nor the engine.
        data.put("jsonConfig", "{\"csdk\":{\"disabled\":{\"gluCustomerSupport\":true}}}");
        data.put("source", "remote");
        publish("reconfigure", data);

        support.queryNotificationCount();
        support.show("GCC_SHOW_TYPE_CHAT", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Collections.emptyList(), helpshift());
        assertEquals(Collections.emptyList(), Engine.calls);
        assertEquals(Collections.singletonList("#csdk.gluCustomerSupport.evt configRequested"), heard);
    }

    @Test
    public void loginScreensAndMetadataReachHelpshift() {
        // With configUpdate disabled, the creation config is used at once, with no 5 s wait. The
        // helpshift() call below throws away the install lines.
        IGluCustomerSupport support = create(HELPSHIFT + ",\"defaultShowType\":\"faq\"},\"disabled\":{\"configUpdate\":true}", null);
        helpshift();

        Map<String, Object> login = new HashMap<>();
        // Padding spaces around the user ID and email are trimmed in the login line.
        login.put("GCC_LOGIN_INFO_USERID", " player-1 ");
        login.put("GCC_LOGIN_INFO_EMAIL", " ann@localhost ");
        support.login(login);
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("ltv", 75.0);
        metadata.put("hs-tags", Collections.singletonList("ignored"));
        // The tags come out lower-cased as vip and amazon, with tier2 added. The hs-tags key
        // inside the metadata map does not appear.
        support.setMetadata(metadata, Arrays.asList("VIP", "Amazon"), null);
        support.show("GCC_SHOW_TYPE_DEFAULT", new HashMap<>());
        support.show("GCC_SHOW_TYPE_FAQ", Collections.singletonMap("GCC_SHOW_OPTION_FAQ_SECTION", "s1"));
        Map<String, Object> both = new HashMap<>();
        both.put("GCC_SHOW_OPTION_FAQ_SECTION", "s1");
        both.put("GCC_SHOW_OPTION_FAQ_ID", "42");
        support.show("GCC_SHOW_TYPE_FAQ", both);
        support.setLanguageCode("fr");
        support.logout();

        List<String> said = helpshift();
        // Six lines: the login, three shows (all FAQs, a section, a single FAQ), the language and
        // the logout.
        assertEquals(said.toString(), 6, said.size());
        assertEquals("login {\"userEmail\":\"ann@localhost\",\"userId\":\"player-1\"}", said.get(0));
        assertTrue(said.get(1), said.get(1).startsWith("show FAQs {"));
        assertTrue(said.get(2), said.get(2).startsWith("show FAQ section s1 {"));
        assertTrue(said.get(3), said.get(3).startsWith("show FAQ 42 {"));
        assertEquals(Arrays.asList("language fr", "logout"), said.subList(4, 6));
        String shown = said.get(1);
        assertTrue(shown, shown.contains("\"tags\":[") && shown.contains("\"vip\"") && shown.contains("\"amazon\"")
                && shown.contains("\"tier2\"") && !shown.contains("google") && !shown.contains("ignored"));
        assertTrue(shown, shown.contains("\"player_id\":\"player-1\"") && shown.contains("\"gdpr_applies\":\"false\""));

        Map<String, Object> blank = Collections.singletonMap("GCC_LOGIN_INFO_USERID", "");
        // An empty user ID is refused with an exception rather than logged in.
        assertThrows(IllegalArgumentException.class, () -> support.login(blank));
        support.destroy();
    }

    @Test
    public void thePushTokenIsRegisteredOnceAnAdultConsentsAndNotAfterDestroy() {
        IGluCustomerSupport support = create(HELPSHIFT + "},\"disabled\":{\"configUpdate\":true}", null);
        helpshift();

        publish("setPushToken", Collections.singletonMap("val", "token-1"));
        // With an under-age user, the push token is held back, and the show below forces
        // fullPrivacy to true even though it asks for false.
        publish("updateGDPRConsentStatus", Collections.singletonMap("underAgeUser", true));
        support.show("GCC_SHOW_TYPE_CHAT", Collections.singletonMap("fullPrivacy", false));
        List<String> said = helpshift();
        assertEquals(said.toString(), 1, said.size());
        assertTrue(said.get(0), said.get(0).startsWith("show conversation {") && said.get(0).contains("\"fullPrivacy\":true"));

        Map<String, Object> adult = new HashMap<>();
        adult.put("underAgeUser", false);
        adult.put("gdprApplies", "true");
        // Once an adult consents, the held token is registered before the next show, and
        // gdpr_applies follows the consent event.
        publish("updateGDPRConsentStatus", adult);
        support.setMetadata(null, null, null);
        support.show("GCC_SHOW_TYPE_CHAT", null);
        said = helpshift();
        assertEquals("push token token-1", said.get(0));
        assertTrue(said.get(1), said.get(1).contains("\"gdpr_applies\":\"true\"") && !said.get(1).contains("fullPrivacy"));

        support.destroy();
        // After destroy, bus events are ignored and nothing more reaches the SDK.
        publish("updateGDPRConsentStatus", adult);
        assertEquals(Collections.emptyList(), helpshift());
        assertEquals("#sdk.evt destroyed", heard.get(heard.size() - 1));
    }

    @Test
    public void manualLifecycleTrackingFollowsTheAppInAndOutOfTheForeground() {
        IGluCustomerSupport support = create(HELPSHIFT + ",\"enableManualLifecycleTracking\":true},"
                + "\"disabled\":{\"configUpdate\":true}", null);
        // Index 1 because the install line comes first; manual tracking reports the foreground as
        // soon as support is created.
        assertEquals("app foreground", helpshift().get(1));

        game.pause().stop();
        assertEquals(Collections.singletonList("app background"), helpshift());
        game.start();
        assertEquals(Collections.singletonList("app foreground"), helpshift());

        support.destroy();
        helpshift();
        // After destroy, the app going to the background is no longer reported.
        game.stop();
        assertEquals(Collections.emptyList(), helpshift());
    }
}
