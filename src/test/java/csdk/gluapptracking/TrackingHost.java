package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's side of the app-tracking tests: the game's activity, the shared bus as the app's other
 * parts use it (what the plug-in publishes on its own and the SDKs' channels), and what
 * reaches Singular (its stand-in's log).
 */
public class TrackingHost {
    /**
     * Singular on, bus connected, no config request, tracking not held back for EA's marketing consent;
     * `extra` is added inside csdk.gluAppTracking and `disabled` inside its "disabled" section.
     */
    public static String config(String extra, String... disabled) {
        return "{\"csdk\":{\"gluAppTracking\":{" + extra + (extra.isEmpty() ? "" : ",")
                + "\"singular\":{\"apiKey\":\"app-key\",\"apiSecret\":\"secret\",\"notificationService\":\"fcm\"},"
                + "\"disabled\":{" + String.join(",", disabled) + (disabled.length == 0 ? "" : ",")
                + "\"eaTargetedMarketingStopsTracking\":true,\"configUpdate\":true}}}}";
    }

    /** Android opens a deep link: its screen takes it and brings the game forward, whose activity resumes. */
    public void openDeepLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo screen = game.get().getPackageManager().resolveActivity(view, 0);
        view.setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
        ActivityController<?> deepLink = Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        game.pause();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(deepLink.get().isFinishing());
        deepLink.pause().stop().destroy();
        assertEquals("com.ea.gp.easportsufc2.UFCMainActivity", next.getComponent().getClassName());
        game.resume();
    }

    public final IServerEventBus bus = ServerEventBus.getShared();
    public final List<Map<String, Object>> published = Collections.synchronizedList(new ArrayList<>());
    public final ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();

    public TrackingHost() {
        bus.subscribe(bus.globalToken(), "@app", List.of("#csdk.gluAppTracking.evt", "#sdk.evt"),
                (eventBus, token, id, event) -> published.add(event));
    }

    /** The engine creates the plug-in and waits for its trackers (the bus hears "initialized"). */
    public IGluAppTracking create(String json, Map<String, Object> runtimeConfig) {
        IGluAppTracking tracking = new GluAppTrackingFactory(game.get()).createAppTracking(json, runtimeConfig);
        await(() -> data("#sdk.evt initialized") != null);
        return tracking;
    }

    /** The app's other parts send the plug-in a command. */
    public void command(String action, Map<String, Object> data) {
        bus.publish(bus.globalToken(), Map.of("channel", "#csdk.gluAppTracking", "action", action, "data", data));
    }

    public int count(String channelAction) {
        synchronized (published) {
            return (int) published.stream().filter(e -> channelAction.equals(e.get("channel") + " " + e.get("action")))
                    .count();
        }
    }

    /** The data of the last event published as "channel action", null when none was. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> data(String channelAction) {
        synchronized (published) {
            return published.stream().filter(e -> channelAction.equals(e.get("channel") + " " + e.get("action")))
                    .map(e -> (Map<String, Object>) e.get("data")).reduce((first, last) -> last).orElse(null);
        }
    }

    /** The parameters of the last Firebase event of that name, null when none was published. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> firebase(String eventName) {
        synchronized (published) {
            return published.stream().map(e -> (Map<String, Object>) e.get("data"))
                    .filter(d -> d != null && eventName.equals(d.get("eventName"))).reduce((first, last) -> last)
                    .orElse(null);
        }
    }

    public static List<String> singular() {
        return ShadowLog.getLogsForTag("Singular").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until `condition` holds, for 10 s at most. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
