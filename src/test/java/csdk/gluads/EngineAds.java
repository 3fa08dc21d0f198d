package csdk.gluads;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's side of GluAdsNativeBridge's natives: it answers the current activity, and keeps each
 * callback as a line for the tests to read (a test class names this shadow in its @Config).
 */
@Implements(GluAdsNativeBridge.class)
public class EngineAds {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static Activity activity;
    /** The listener the native-ad managers hand to the engine. */
    public static IAdvertisingListener nativeAdListener;

    /** The engine's start of ads on a new activity: the bridge, createGluAds with `config`, its listener. */
    public static IAdvertising start(String config) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        calls.clear();
        GluAdsNativeBridge bridge = new GluAdsNativeBridge(1, "7.3.0-37391b5");
        IAdvertising ads = bridge.createGluAds(config, Collections.emptyMap());
        bridge.setAdvertisingListener();
        return ads;
    }

    /** Runs the main looper until a callback containing `text` has come, or 30 s pass (a loaded machine is slow). */
    public static List<String> awaitCall(String text) throws InterruptedException {
        for (int i = 0; i < 3000 && !contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return new ArrayList<>(calls);
    }

    /** Awaits a callback containing `awaited` and asserts that `expected` is among the callbacks. */
    public static void assertCalled(String awaited, String expected) throws InterruptedException {
        List<String> calls = awaitCall(awaited);
        if (!calls.contains(expected)) {
            throw new AssertionError("expected <" + expected + "> in " + calls);
        }
    }

    private static boolean contains(String text) {
        synchronized (calls) {
            for (String call : calls) {
                if (call.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Implementation
    protected static Activity getCurrentActivity(long nativeData) {
        return activity;
    }

    @Implementation
    protected static void onPlacementEvent(long nativeData, String advertisementType, String placement, String status,
            String error, Map<String, Object> extra, long textureInfo) {
        calls.add(advertisementType + " " + placement + " " + status + " " + error);
    }

    @Implementation
    protected static void onRewardReceived(long nativeData, String identifier, String type, String item, int amount, String placement) {
        calls.add("reward " + type + " " + placement + " " + item + " " + amount);
    }

    @Implementation
    protected static void initBidStackSDK(String apiKey, long nativeData, int updatesPerSecond, boolean sandBoxMode) {
        calls.add("initBidStackSDK " + apiKey);
    }

    @Implementation
    protected static void setListener(long nativeData, IAdvertisingListener listener) {
        nativeAdListener = listener;
    }

    @Implementation
    protected static void destroy(long nativeData) {
        calls.add("destroy " + nativeData);
    }
}
