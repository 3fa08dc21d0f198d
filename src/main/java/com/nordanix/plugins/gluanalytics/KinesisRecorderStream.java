/*
 * Queues Kinesis record writes and submissions onto one Looper-backed Handler, so the recorder is
 * created, fed and flushed on that thread in posting order. create posts the KinesisRecorder
 * construction first, so saveRecord, setMaxStorageSize and flush runnables posted after create
 * returns run after mKinesis is assigned. saveRecord stores a UTF-8 encoded record under a stream
 * name, and flush submits everything stored. Failures are logged instead of thrown, and each
 * runnable logs in milliseconds how long it waited in the queue.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

public class KinesisRecorderStream implements IRecordStream {

    private final YLogger mLog;
    private final Handler mHandler;
    /**
     * Assigned on the handler thread and read only by runnables posted to the same handler, which
     * is why it cannot be final or set in the constructor.
     */
    private KinesisRecorder mKinesis;

    private KinesisRecorderStream(String tag, Looper looper)
    {
        mLog = YLogger.create("Kinesis-" + tag);
        mHandler = new Handler(looper);
    }

    public static IRecordStream create(final Context context, String tag, Looper looper, final KinesisSharedCognito cognito, final String kinesisDirectory)
    {
        final KinesisRecorderStream ret = new KinesisRecorderStream(tag, looper);

        // The recorder's storage directory is an app-private directory named by kinesisDirectory,
        // with region and credentials taken from the shared Cognito object.
        ret.mHandler.post(new Runnable() {
            @Override
            public void run() {
            // Create the Kinesis recorder on the handler's thread.
            ret.mKinesis = new KinesisRecorder(context.getDir(kinesisDirectory, Context.MODE_PRIVATE),
                    cognito.getRegion(), cognito.getAWSCredentialsProvider());
            }
        });

        return ret;
    }

    @Override
    public void saveRecord(final String streamName, final String record)
    {
        // Captured on the caller's thread so the runnable can log its queue wait: posted at 0 ns
        // and started at 3,000,000 ns gives ltn 3.
        final long call = System.nanoTime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final long start = System.nanoTime();
                final String m;
                try {
                    byte[] data = record.getBytes("UTF-8");
                    mKinesis.saveRecord(data, streamName);
                    mLog.v("RECORDER.SAVE.OK", "str", streamName, "v", record, "ltn", (start - call) / (1000 * 1000));
                } catch (UnsupportedEncodingException e) {
                    m = "utf-8-unsupported";
                    mLog.e("RECORDER.SAVE.ERROR", "m", m, "str", streamName, "v", record, "e", e);
                } catch (RuntimeException e) {
                    m = "failed-to-save";
                    mLog.e("RECORDER.SAVE.ERROR", "m", m, "str", streamName, "v", record, "e", e);
                }
            }
        });
    }

    /**
     * Posted like the other operations, so it runs after the recorder's creation.
     */
    @Override
    public void setMaxStorageSize(final long sizeInBytes) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
        // Set maximum storage of underlying storage file
        if(null != mKinesis) {
            KinesisRecorderConfig config = mKinesis.getKinesisRecorderConfig();
            if (null != config) {
                config.withMaxStorageSize(sizeInBytes);
            }
        }
            }
        });
    }

    @Override
    public void flush()
    {
        final long call = System.nanoTime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final long start = System.nanoTime();
                try {
                    // Submits every record the recorder has stored; dt is the time the submit took
                    // and ltn the wait in the queue, both in ms.
                    mKinesis.submitAllRecords();

                    final long end = System.nanoTime();
                    mLog.v("RECORDER.SUBMIT.OK", "dt", (end - start) / (1000 * 1000), "ltn", (start - call) / (1000 * 1000));
                }
                catch (AmazonClientException e) {
                    // Unknown-host causes are logged at info level with only their message; any
                    // other client exception is logged as an error with the full exception.
                    final UnknownHostException u = Common.unknownHostCause(e);
                    if (u != null) {
                        mLog.i("RECORDER.SUBMIT.ERROR", "e", u.getMessage());
                    } else {
                        mLog.e("RECORDER.SUBMIT.ERROR", "e", e);
                    }
                }
            }
        });
    }
}
