package com.nordanix.plugins.gluanalytics;

import static com.nordanix.plugins.gluanalytics.AnalyticsWorld.*;
import static org.junit.Assert.*;

import com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The record streams keep their records on the phone: within the storage limit the config gives, and while Kinesis is down. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsWorld.ProcessMemory.class)
public class KinesisRecorderStreamTest {

    @Test
    public void theProfileStreamKeepsToItsStorageLimitAndRecordsWaitWhileKinesisIsDown() throws Exception {
        // No room at all: the profile stream saves no record; the analytics stream has no limit set.
        Analytics analytics = start(NO_CONFIG_UPDATE + ",\"amazonAws\":{\"kinesis\":{\"maxStorageSizeInMB\":0}}");
        awaitRecord("\"n\":\"SESSION_START\"");
        // Two heartbeats later, every stream has been flushed since the session began.
        await(() -> records.stream().filter(record -> record.contains("\"event_type\":\"pgr\"")).count() >= 2);
        assertNull(find(records, "revtech_pps_update_qa "));

        kinesisDown = true;
        UnityAnalyticsUtil.logEvent(analytics, "OFFLINE", null, null, null, null, null, null);
        await(has(requests, "DROPPED /kinesis"));
        assertNull(find(records, "OFFLINE"));
        kinesisDown = false;
        awaitRecord("\"n\":\"OFFLINE\"");
    }
}
