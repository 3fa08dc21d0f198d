/*
 * Records each native callback that AndroidPlatform would send to the engine as one text line in a
 * shared list, so tests can assert on what the engine was told. Robolectric swaps each
 * @Implementation method in for the native one when a test names this shadow. The list is
 * synchronized because lines can be added from other threads while a test polls its size. await
 * drains the main looper between checks, so callbacks posted to the main thread also arrive.
 */
package csdk.glucentralservices.util;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's side of AndroidPlatform's native callbacks: each call is kept as a line, for the
 * tests to read (a test class names this shadow in its @Config and clears the list before each test).
 */
@Implements(AndroidPlatform.class)
public class EngineCallbacks {
    /**
     * Nothing here clears it, so lines build up across tests unless each test clears it first.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** Runs the main looper until `count` callbacks have come, from whichever thread, or 10 s pass. */
    public static List<String> await(int count) throws InterruptedException {
        // 1000 rounds of at most a 10 ms sleep make the roughly 10 s limit. If too few callbacks
        // come, the loop just ends, and the caller's assertion sees the short list rather than an
        // exception.
        for (int i = 0; i < 1000 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns a copy, so callbacks that come later do not change a list the test has already
        // compared.
        return new ArrayList<>(calls);
    }

    @Implementation
    protected void onTimerEvent(long nativeCallbackPtr) {
        calls.add("timer " + nativeCallbackPtr);
    }

    @Implementation
    protected void onHTTPResponse(long nativeCallbackPtr, int responseCode, byte[] responseBody, Map<String, String> headers) {
        // The body is decoded as UTF-8 and only the X-Answer header is kept. A null body or null
        // headers print as null, as in "http 3 200 null null".
        calls.add("http " + nativeCallbackPtr + " " + responseCode + " "
                + (responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8))
                + " " + (headers == null ? null : headers.get("X-Answer")));
    }

    @Implementation
    protected void onDownloadResponse(long nativeCallbackPtr, int responseCode, String outputFilePath) {
        calls.add("download " + nativeCallbackPtr + " " + responseCode + " " + outputFilePath);
    }

    @Implementation
    protected void onApplicationEvent(String status) {
        calls.add("application " + status);
    }

    @Implementation
    protected void onShowWebViewComplete(long nativeCallback, String result, String error) {
        calls.add("webView " + nativeCallback + " " + result + " " + error);
    }

    @Implementation
    protected void onShowConsentComplete(long nativeCallback, String result) {
        calls.add("consent " + nativeCallback + " " + result);
    }

    @Implementation
    protected void onConsentEvent(long nativeEventCallback, String event) {
        calls.add("consentEvent " + nativeEventCallback + " " + event);
    }

    @Implementation
    protected void deleteConsentCallbacks(long nativeCallback, long nativeEventCallback) {
        calls.add("deleteConsentCallbacks " + nativeCallback + " " + nativeEventCallback);
    }

    @Implementation
    protected void onShowCMPConsentFormComplete(long nativeCallback, boolean taUIInteractable, String purposeConsents,
            String purposeLegitimateInterests, String vendorConsents, String addtlConsent, String error) {
        // Only purposeConsents and error go into the line; the legitimate-interest, vendor and
        // additional consent strings are left out.
        calls.add("cmpForm " + nativeCallback + " " + taUIInteractable + " " + purposeConsents + " " + error);
    }

    @Implementation
    protected void onRequestCMPConsentInfoComplete(long nativeCallback, boolean shouldShow) {
        calls.add("cmpInfo " + nativeCallback + " " + shouldShow);
    }
}
