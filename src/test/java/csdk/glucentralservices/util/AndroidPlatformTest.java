/*
 * Tests the engine's device layer under Robolectric. It covers HTTP requests and downloads against
 * a local TLS server, DownloadManager downloads finished by hand, private files, properties and
 * string stores, device info and digests, and lifecycle, timer, URL and toast events. Results the
 * platform reports to the engine arrive asynchronously through the EngineCallbacks shadow as
 * strings such as "http 1 200 ...", which EngineCallbacks.await collects. Tests sort those strings
 * where their order is not fixed. The Gpu shadow supplies the graphics chip that the device tier
 * is derived from.
 */
package csdk.glucentralservices.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import csdk.glucentralservices.devicetiers.DeviceTiers;

import emulator.EmulatedDevice;
import emulator.LocalTls;

/** AndroidPlatform, the engine's access to the device (the engine creates it with the game's activity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineCallbacks.class, EmulatedDevice.Gpu.class})
public class AndroidPlatformTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AndroidPlatform platform = new AndroidPlatform(activity);
    // The files directory, the root of every private path these tests build.
    private final String files = activity.getFilesDir().getPath();

    @Before
    public void forgetCallbacks() {
        // The reports are kept in a static list; clearing it lets await count only this test's
        // reports.
        EngineCallbacks.calls.clear();
    }

    // Base URL of the server, kept static so that startServer starts one server and later tests
    // reuse it.
    private static String server;

    /** A server on this machine, in TLS as the code requires, with a certificate the emulated phone trusts. */
    private static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        SSLContext tls = LocalTls.trustedContext("local-https");

        // Port 0 lets the system pick a free port, which is read back after start to build the
        // base URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /echo answers with the method, the request body and the X-Question header, joined by
            // spaces; any other path gets "level data".
            byte[] body = path.equals("/echo")
                    ? (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                            + " " + exchange.getRequestHeaders().getFirst("X-Question")).getBytes(StandardCharsets.UTF_8)
                    : "level data".getBytes(StandardCharsets.UTF_8);
            // Every response carries X-Answer: 42, which appears at the end of the HTTP report.
            exchange.getResponseHeaders().add("X-Answer", "42");
            // /missing is answered with 404 but still sends a body, so the test can check that an
            // error status writes no file.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        server = "https://127.0.0.1:" + https.getAddress().getPort();
    }

    @Test
    public void httpRequestsAndDirectDownloadsReachTheEngine() throws Exception {
        startServer();
        // Headers are passed as a flat name, value array, and the last argument is the id the
        // report carries.
        platform.sendHTTPRequest(server + "/echo", "POST", new String[] {"X-Question", "why"}, "hello", 5000, 1);
        platform.downloadFile(server + "/level.bin", files + "/levels/level.bin", 5000, 2, false);

        // "http 1 200 POST hello why 42" reads as id, status, the echoed method, body and header,
        // then the X-Answer value.
        List<String> calls = EngineCallbacks.await(2);
        calls.sort(null);
        assertEquals(Arrays.asList("download 2 200 " + files + "/levels/level.bin", "http 1 200 POST hello why 42"), calls);
        // The file is written at the given path, inside the levels subdirectory.
        assertEquals("level data", Files.readString(new File(files, "levels/level.bin").toPath()));
    }

    @Test
    public void failedRequestsAndDownloadsReportTheirCode() throws Exception {
        startServer();
        int closedPort;
        // The socket closes when the try ends, leaving a port with nothing listening, so the
        // request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        platform.sendHTTPRequest("https://127.0.0.1:" + closedPort + "/echo", "GET", null, null, 5000, 3);
        platform.downloadFile(server + "/missing", files + "/levels/missing.bin", 5000, 4, false);

        List<String> calls = EngineCallbacks.await(2);
        calls.sort(null);
        // The failed connection reports -1 and null fields; the 404 download reports an empty path
        // and leaves no file behind.
        assertEquals(Arrays.asList("download 4 404 ", "http 3 -1 null null"), calls);
        assertFalse(new File(files, "levels/missing.bin").exists());
    }

    /** The system's part: the file fetched into its cache, the entry marked done and the broadcast sent. */
    private void finishDownload(DownloadManager downloads, long id, String content) throws Exception {
        // The shadow keeps the request passed to enqueue. Its private mDestinationUri is pointed
        // at the cache file, as if the system had written the data there.
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        File cache = new File(activity.getCacheDir(), "download-" + id);
        Files.writeString(cache.toPath(), content);
        ReflectionHelpers.setField(request, "mDestinationUri", Uri.fromFile(cache));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the download id, and only after it do the waiting
        // downloadFile calls report.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void downloadManagerDownloadsReachEveryCaller() throws Exception {
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // A download that an earlier run of the game left running: this run waits for it.
        long earlier = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/earlier.bin")));
        // Marked as running, so the second call for the same URL finds a download already in
        // progress.
        shadowOf(shadowOf(downloads).getRequest(earlier)).setStatus(DownloadManager.STATUS_RUNNING);
        platform.downloadFile("https://localhost/earlier.bin", files + "/earlier.bin", 5000, 5, true);
        platform.downloadFile("https://localhost/new.bin", files + "/new.bin", 5000, 6, true);
        // Two requests, not three: the call for earlier.bin joined the running download instead of
        // enqueuing another.
        assertEquals(2, shadowOf(downloads).getRequestCount());

        finishDownload(downloads, earlier, "earlier data");
        // earlier + 1 relies on the shadow giving the next enqueue the following id.
        finishDownload(downloads, earlier + 1, "new data");

        List<String> calls = EngineCallbacks.await(2);
        calls.sort(null);
        assertEquals(Arrays.asList("download 5 200 " + files + "/earlier.bin", "download 6 200 " + files + "/new.bin"), calls);
        assertEquals("new data", Files.readString(new File(files, "new.bin").toPath()));
    }

    @Test
    public void privateFilesPropertiesAndStores() throws Exception {
        assertEquals(files, platform.privateFilePath());
        // isNewInstall is true here and false after the tags directory has been created; nothing
        // else happens in between.
        assertTrue(platform.isNewInstall());
        // With false the check only reports; with true it creates the directory and returns true.
        assertFalse(platform.checkPrivateDirectoryExists(files + "/tags", false));
        assertTrue(platform.checkPrivateDirectoryExists(files + "/tags", true));
        assertTrue(platform.checkPrivateDirectoryExists(files + "/tags", false));
        assertFalse(platform.isNewInstall());
        assertTrue(new File(files, "tags/client").createNewFile());
        // Removes the directory together with the file inside it.
        assertTrue(platform.removePrivateData(files + "/tags"));
        assertFalse(new File(files, "tags").exists());

        assertTrue(platform.readAssetAsString("consentform.html").contains("function setUpConsentDialog("));
        // A missing asset yields null.
        assertNull(platform.readAssetAsString("missing.txt"));

        platform.writeProperties("settings", new String[] {"volume", "7", "lang", "fr"});
        // readProperties takes key, default pairs and returns them with stored values in place of
        // the defaults; lang is stored but not asked for, so it is left out.
        assertArrayEquals(new String[] {"volume", "7"}, platform.readProperties("settings", new String[] {"volume", "none"}));
        activity.getSharedPreferences("glu-analytics", 0).edit().putBoolean("optOut", true).putString("name", "x").commit();
        // Reads the glu-analytics preferences: the boolean comes back as "true", while the string
        // entry comes back empty.
        assertEquals("true", platform.readSharedProperty("optOut"));
        assertEquals("", platform.readSharedProperty("name"));

        // Between *init and *destroy for gluads the store keeps SessionID; the destroy clears it,
        // so the read gives null.
        platform.setToStringStore("*init", "gluads");
        platform.setToStringStore("SessionID", "s1");
        assertEquals("s1", platform.getFromStringStore("SessionID"));
        platform.setToStringStore("*destroy", "gluads");
        assertNull(platform.getFromStringStore("SessionID"));
    }

    @Test
    public void deviceInfoDigestsAndEvents() throws Exception {
        // An SGX 544 with 4 cores or more on a screen of at most 1800 pixels is tier 3.
        assertTrue(platform.getCpuCoreCount() >= 4);
        assertEquals(3, platform.getDeviceTier());
        // With the same screen, a first argument of 1 gives tier 0 and 8 gives tier 4; (2, 600,
        // 1024) gives tier 2.
        assertEquals(0, DeviceTiers.getDeviceTier(1, 1080, 1920).tier);
        assertEquals(4, DeviceTiers.getDeviceTier(8, 1080, 1920).tier);
        assertEquals(2, DeviceTiers.getDeviceTier(2, 600, 1024).tier);
        assertEquals("ETC2", platform.getETC2IfSupported());
        String[] size = platform.getScreenSize().split("x");
        // The size is two numbers joined by "x", the first no larger than the second.
        assertTrue(Integer.parseInt(size[0]) <= Integer.parseInt(size[1]));
        Locale.setDefault(new Locale("es", "MX"));
        // The language joins language and country with a hyphen; the locale joins them with an
        // underscore.
        assertEquals("es-MX", platform.getLanguage());
        assertEquals("es_MX", platform.getLocale());
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 7);
        ByteBuffer digest = ByteBuffer.allocate(16);
        // The 2500 bytes are hashed into the 16-byte buffer, and the result equals Java's MD5 of
        // the same bytes.
        platform.md5(ByteBuffer.wrap(data), digest);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), digest.array());
        assertNotEquals(platform.generateUUID(), platform.generateUUID());

        platform.registerApplicationEvent();
        // After registerApplicationEvent, this activity's setup and its pause and stop produce the
        // resume and pause reports.
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        next.pause().stop();
        // Reported as "timer 9": the second argument is the id in the report.
        platform.scheduleEvent(10, 9);
        platform.openURL("https://localhost/news");
        platform.presentToast("Saved");

        assertEquals(Arrays.asList("application resume", "application pause", "timer 9"), EngineCallbacks.await(3));
        // The main looper is run before the started activity and the toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://localhost/news"), view.getData());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
