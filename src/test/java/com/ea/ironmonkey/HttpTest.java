/*
 * A loopback HttpServer on a free port answers every path through answer. answer records the
 * method, the X-Fight header and the body, then replies 200 with 5000 x's for /roster or 404
 * otherwise. request runs an HTTPRequest as the engine would and waits until the Engine.Http
 * shadow has recorded an httpComplete call in Engine.calls. It then rebuilds the result: the
 * httpData chunks for id 42 are joined into one body string at index 0, followed by every other
 * call. The HTTPS tests serve an expired certificate from a test keystore through the same
 * handler.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.*;

import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import emulator.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The engine's HTTP requests, answered by a server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Http.class)
public class HttpTest {

    private HttpServer server;
    private final List<String> received = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The phone's clock shows today; Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Port 0 lets the system pick a free port, which url and the tests read back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs on the server's thread for both servers; a request that never reaches a handler leaves
     * received unchanged.
     */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        try (InputStream in = exchange.getRequestBody()) {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Fight")
                    + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        boolean found = exchange.getRequestURI().getPath().equals("/roster");
        // The test joins every httpData chunk, so the 5000 bytes compare equal however many pieces
        // they arrive in.
        byte[] body = (found ? "x".repeat(5000) : "no such page").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs one request as the engine does and returns the data it streamed and how it ended. */
    private static List<String> request(String method, String url, String data, boolean checkSSL) throws InterruptedException {
        Engine.calls.clear();
        HTTPRequest request = new HTTPRequest();
        // Id 42 is what the "httpData 42 " prefix filter below and the expected httpComplete
        // strings depend on.
        request.init(42, method, url, data.getBytes(StandardCharsets.UTF_8), checkSSL, true, 5);
        request.addHeader("X-Fight", "night");
        request.execute();
        // Completion is reported from another thread, so the test waits for it before reading the
        // calls.
        awaitCall("httpComplete");
        request.close();
        StringBuilder body = new StringBuilder();
        List<String> result = new ArrayList<>();
        for (String call : Engine.calls) {
            if (call.startsWith("httpData 42 ")) {
                body.append(call.substring("httpData 42 ".length()));
            } else {
                result.add(call);
            }
        }
        // The body goes first, so a request that streamed no data yields "" at index 0.
        result.add(0, body.toString());
        return result;
    }

    private static void awaitCall(String prefix) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds and returns quietly on timeout; the caller's
        // assertions then fail on the missing call.
        long deadline = System.currentTimeMillis() + 10000;
        while (Engine.calls.stream().noneMatch(call -> call.startsWith(prefix)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /** A server on this machine whose certificate has expired. */
    private HttpsServer expiredServer() throws Exception {
        // The store and its key share one password. No trust managers are given, so only the
        // server's own identity is configured.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpTest.class.getResourceAsStream("/certificates/expired.p12")) {
            keys.load(in, "expired".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "expired".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::answer);
        https.start();
        return https;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void theBodyStreamsToTheEngine() throws Exception {
        // A 200 for /roster streams all 5000 bytes and ends with "httpComplete 42 1 200". The
        // server saw the POST with the header "night" and the body "weight=lw".
        assertEquals(List.of("x".repeat(5000), "httpComplete 42 1 200"), request("POST", url("/roster"), "weight=lw", false));
        assertEquals(List.of("POST night weight=lw"), received);
    }

    @Test
    public void anErrorStatusDeliversItsBodyAndFails() throws Exception {
        // A 404 still delivers its body before ending with "httpComplete 42 3 404".
        assertEquals(List.of("no such page", "httpComplete 42 3 404"), request("GET", url("/missing"), "", false));
    }

    @Test
    public void anExpiredCertificateFailsTheRequest() throws Exception {
        server.stop(0);
        HttpsServer https = expiredServer();
        // Assigned to the field so the @After method stops the HTTPS server.
        server = https;

        // With certificate checking on, no data arrives and the status is 0. The handler was never
        // reached, so received stays empty.
        assertEquals(List.of("", "httpComplete 42 3 0"),
                request("GET", "https://127.0.0.1:" + https.getAddress().getPort() + "/roster", "", true));
        assertTrue(received.isEmpty());
    }

    @Test
    public void aRequestSetUpLaterDoesNotJudgeAnEarlierOnesCertificate() throws Exception {
        // Both requests are set up before either runs: 41, unchecked, against the expired server,
        // then 42, checked, against the plain server. 41 runs to completion before 42 starts. 42
        // must still end with a 200, and the failure message lists every recorded call.
        HttpsServer expired = expiredServer();
        try {
            Engine.calls.clear();
            HTTPRequest unchecked = new HTTPRequest();
            unchecked.init(41, "GET", "https://127.0.0.1:" + expired.getAddress().getPort() + "/roster", new byte[0], false, true, 5);
            HTTPRequest checked = new HTTPRequest();
            checked.init(42, "GET", url("/roster"), new byte[0], true, true, 5);
            unchecked.execute();
            awaitCall("httpComplete 41");
            checked.execute();
            awaitCall("httpComplete 42");
            assertTrue(Engine.calls.toString(), Engine.calls.contains("httpComplete 42 1 200"));
        } finally {
            // Stopped even if the assertion fails, since this server is not held in the field that
            // the @After method stops.
            expired.stop(0);
        }
    }
}
