/*
 * Starts one analytics client in the shared test world and checks what it does besides plain
 * logging. It sends local broadcasts as another part of the app would, reads the counters the
 * client keeps in preferences, works the Unity performance-sample calls and checks the request
 * sent to the cache service. Each check waits on records or requests that the world's local server
 * collected, not on return values. So the session has to be under way before the broadcasts are
 * sent, and the sample calls run in the order they depend on.
 */
package com.nordanix.plugins.gluanalytics;

import static com.nordanix.plugins.gluanalytics.AnalyticsWorld.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Local broadcasts, performance samples, lifetime counters and the cache service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsWorld.ProcessMemory.class)
public class AnalyticsSubscriberTest {

    @Test
    public void broadcastsSamplesCountersAndTheCacheService() throws Exception {
        // The settings go in after the endpoints. With configUpdate disabled the client takes this
        // config at once, without waiting for the bus. cacheService set to false leaves the cache
        // service on. sharedPreferencesAnalytics turns on the counters read below.
        Analytics analytics = start(",\"disabled\":{\"configUpdate\":true,\"cacheService\":false},"
                + "\"sharedPreferencesAnalytics\":{\"enabled\":true}");
        awaitRecord("\"n\":\"SESSION_START\"");
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // These two actions are sent through the app's LocalBroadcastManager, and the client turns
        // each into a record. The n extra comes back as the record's name, which is awaited below.
        broadcasts.sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "SHARED").putExtra("v", 5));
        broadcasts.sendBroadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 1.99).putExtra("st1", "gems"));
        awaitRecord("\"n\":\"SHARED\"");
        awaitRecord("\"event_type\":\"mtu\",\"st1\":\"gems\"");
        SharedPreferences counters = app.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        // The revenue of 1.99 USD is counted in whole cents: 1.99 × 100 = 199.
        assertEquals(199, counters.getLong("lifetime-value-cents", 0));
        // This freshly built app has run once.
        assertEquals(1, counters.getInt("run-count", 0));

        UnityAnalyticsUtil.perfSampleStart(analytics, "FIGHT", 1, null);
        // The first action with id 0 on a started sample returns true. A repeat of the same id
        // returns false, and so does an action on a sample that was never started.
        assertTrue(UnityAnalyticsUtil.perfSampleAction(analytics, "FIGHT", 0));
        assertFalse(UnityAnalyticsUtil.perfSampleAction(analytics, "FIGHT", 0));
        assertFalse(UnityAnalyticsUtil.perfSampleAction(analytics, "NO_SUCH_SAMPLE", 1));
        // The game restarts the app's own sample to time it only: its time is known, its memory not.
        UnityAnalyticsUtil.perfSampleEnd(analytics, "APP_PERFORMANCE", null);
        UnityAnalyticsUtil.perfSampleStart(analytics, "APP_PERFORMANCE", 1, null);
        // After the restart the sample has only a time. A currentMem of -1 marks the memory as
        // unknown.
        PerfMeasure timeOnly = UnityAnalyticsUtil.perfGetValues(analytics);
        assertTrue(timeOnly.time >= 0);
        assertEquals(-1, timeOnly.currentMem, 0);
        UnityAnalyticsUtil.perfSampleEnd(analytics, "FIGHT", "{\"arena\":\"north\"}");
        awaitRecord("\"event_type\":\"perf\",\"n\":\"FIGHT\"");
        // The FIGHT record is the first one found with that name, and it carries the sample's
        // elapsed time_ms.
        assertTrue(find(records, "\"n\":\"FIGHT\"").contains("\"time_ms\""));

        analytics.setUserIdentifier("player-7");
        // Setting the user id makes the client post to the cache service. The post carries the
        // uid, a rev_id and the session id SESSION-1 that the session service returned.
        await(has(requests, "POST /cache "));
        String cached = find(requests, "POST /cache ");
        assertTrue(cached, cached.contains("\"uid\":\"player-7\",\"rev_id\":") && cached.contains("\"sess_id\":\"SESSION-1\""));
    }
}
