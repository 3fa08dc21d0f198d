package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;
import android.os.Looper;
import android.util.Base64;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsFactory;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;

import csdk.glucentralservices.eventbus.ServerEventBus;

import emulator.LocalTls;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What the analytics plug-in runs in: Unity's activity, the shared bus with the other plug-ins on it,
 * and the services on this machine (127.0.0.1, in TLS) that its settings point at: the session and geo
 * services, the cache service and the Kinesis endpoint that the recorder stand-in submits to.
 */
public class AnalyticsWorld {
    /** The emulated phone's memory report (Robolectric has none): the JVM's heap in use, as the app's PSS. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
            return new Debug.MemoryInfo[] {info};
        }
    }

    /** Records that reached the Kinesis endpoint, as "stream json". */
    public static final List<String> records = Collections.synchronizedList(new ArrayList<>());
    /** Other requests, as "METHOD path?query body". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Events on the bus, as "channel action data". */
    public static final List<String> busEvents = Collections.synchronizedList(new ArrayList<>());
    /** What the session service answers. */
    public static volatile String sessionAnswer = "{\"status\":{\"code\":2000},\"data\":{\"sessionId\":\"SESSION-1\"}}";
    public static String server;
    /** While set, the Kinesis endpoint drops each connection unanswered. */
    public static volatile boolean kinesisDown;

    /** The settings of a client that takes the app's config at once, without asking the bus. */
    public static final String NO_CONFIG_UPDATE = ",\"disabled\":{\"configUpdate\":true}";

    public static Analytics start(String extraConfig) throws Exception {
        startServer();
        // Frames come only when a test moves the clock on (GluPerformance asks for every frame).
        ShadowChoreographer.setPaused(true);
        ServerEventBus.getShared().subscribe(ServerEventBus.getShared().globalToken(), "@test.listener",
                Arrays.asList("#sdk.evt", "#csdk.gluAnalytics.evt"), (bus, token, id, event) ->
                        busEvents.add(event.get("channel") + " " + event.get("action") + " " + event.get("data")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The emulated phone has no Google Play services: their advertising id service can't be bound.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        UnityPlayer.currentActivity = activity;
        // Unity: new UnityAnalyticsFactory().createAnalytics(config, runtimeConfig)
        return new UnityAnalyticsFactory().createAnalytics(config(extraConfig), "{\"applicationVersion\":\"2.1\"}");
    }

    public static String config(String extra) {
        return "{\"build\":{\"development\":true},\"csdk\":{\"gluAnalytics\":{"
                + "\"gluAnalytics\":{\"applicationName\":\"ufc\"},"
                + "\"playerProfileService\":{\"applicationId\":\"ufc-pps\"},"
                + "\"endpoint\":{\"sessionID\":\"" + server + "/session\",\"geoPublish\":\"" + server + "/geo\","
                + "\"cacheService\":\"" + server + "/cache\"}"
                + extra + "}}}";
    }

    /** Lets time pass on the phone (its clock and the main looper, where Android's callbacks land) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static void awaitBus(String part) throws InterruptedException {
        await(has(busEvents, part));
    }

    public static void awaitRecord(String part) throws InterruptedException {
        await(has(records, part));
    }

    public static BooleanSupplier has(List<String> list, String part) {
        return () -> find(list, part) != null;
    }

    public static String find(List<String> list, String part) {
        synchronized (list) {
            for (String s : list) {
                if (s.contains(part)) {
                    return s;
                }
            }
        }
        return null;
    }

    /** Publishes a command on the shared bus, as another plug-in would. */
    public static void command(String channel, String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("data", data);
        ServerEventBus.getShared().publish(ServerEventBus.getShared().globalToken(), event);
    }

    private static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        SSLContext tls = LocalTls.trustedContext("analytics-https");

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "{}";
            try {
                if (path.equals("/kinesis")) {
                    if (kinesisDown) {
                        requests.add("DROPPED " + path);
                        exchange.close();
                        return;
                    }
                    JSONObject put = new JSONObject(body);
                    JSONArray list = put.getJSONArray("Records");
                    for (int i = 0; i < list.length(); i++) {
                        byte[] data = Base64.decode(list.getJSONObject(i).getString("Data"), Base64.NO_WRAP);
                        records.add(put.getString("StreamName") + " " + new String(data, StandardCharsets.UTF_8));
                    }
                } else {
                    requests.add(exchange.getRequestMethod() + " " + path + " " + body);
                    if (path.startsWith("/session")) {
                        answer = sessionAnswer;
                    } else if (path.startsWith("/geo")) {
                        answer = "{\"ipaddress\":\"127.0.0.1\",\"isocode\":\"SE\"}";
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        https.start();
        server = "https://127.0.0.1:" + https.getAddress().getPort();
        System.setProperty(KinesisRecorder.ENDPOINT_PROPERTY, server + "/kinesis");
    }
}
