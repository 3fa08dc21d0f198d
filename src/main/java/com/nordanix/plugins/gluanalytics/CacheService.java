/*
 * Posts a JSON record of five session values plus the bundle id to one URL from a single
 * background thread. putData queues a send, and a task run every minute resends the last values
 * that were accepted. A post is made only when the values differ from the previous ones or the
 * timeout in seconds has passed since the last post without error. Both paths run on the same
 * single thread, so the last-value fields and the send time are used one task at a time.
 */
package com.nordanix.plugins.gluanalytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CacheService
{

    private final YLogger mLog = YLogger.create(getClass());

    private String mBundleId;

    private URL mUrl;

    private Map<String, String> mHeaders;

    private ScheduledExecutorService mExecutor;

    /**
     * A value of -1 means nothing has been posted for the current values, which forces the next
     * attempt to post.
     */
    private long mLastSentTime; // in seconds

    private String mLastS, mLastGameName, mLastUid, mLastRevId, mLastSessId;

    /**
     * Measured in seconds, against the elapsed-time clock divided by 1000.
     */
    private long mCacheServiceTimeout;

    /**
     * A malformed endpoint is only logged, leaving mUrl null; the periodic resend is scheduled
     * before the constructor returns.
     */
    public CacheService(String bundleId, String endpoint, long timeout)
    {

        mBundleId = bundleId;

        try
        {
            mUrl = new URL(endpoint);
        }
        catch (Exception e)
        {
            mLog.i("CacheService", "URL", e.getMessage());
        }

        // A single thread keeps queued puts and periodic resends from running at the same time.
        mExecutor = Executors.newSingleThreadScheduledExecutor();

        mHeaders = CollectionUtil.createMap();
        mHeaders.put("Content-Type", "application/json");

        mLastSentTime = -1;

        mCacheServiceTimeout = timeout;

        scheduleUpdate();
    }

    /**
     * shutdownNow drops queued puts and stops the periodic task; a later putData is refused by the
     * executor, and that exception is caught and logged.
     */
    public void destroy()
    {
        mExecutor.shutdownNow();
    }

    public void putData(final String s, final String game_name, final String uid, final String rev_id,
        final String sess_id, final String client_ip)
    {
        try
        {
            mExecutor.execute(new Runnable()
            {

                @Override
                public void run()
                {

                    doPutData(s, game_name, uid, rev_id, sess_id);

                }

            });
        }
        catch (Exception e)
        {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    private void scheduleUpdate()
    {

        try
        {
            // The first run is one minute after construction and then every minute; until a
            // putData is accepted the fields are null, so the run logs and returns.
            mExecutor.scheduleAtFixedRate(new Runnable()
            {

                @Override
                public void run()
                {
                    doPutData(mLastS, mLastGameName, mLastUid, mLastRevId, mLastSessId);
                }
            }, 1, 1, TimeUnit.MINUTES);
        }
        catch (Exception e)
        {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    private void doPutData(final String s, final String game_name, final String uid, final String rev_id,
        final String sess_id)
    {
        // A null or empty value in any of the five fields is logged together with the bundle id
        // and not sent.
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(game_name) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(rev_id)
            || TextUtils.isEmpty(sess_id))
        {
            mLog.i("CacheService", "Ignore", String.format(
                "s=%s, game_name=%s, uid=%s, rev_id=%s, sess_id=%s, bundle_id=%s", s, game_name, uid, rev_id, sess_id,
                mBundleId));
            return;
        }

        // A change in any field stores the new values and resets the send time, so new values are
        // posted at once regardless of the timeout.
        if (!s.equals(mLastS) || !game_name.equals(mLastGameName) || !uid.equals(mLastUid) || !rev_id.equals(mLastRevId)
            || !sess_id.equals(mLastSessId))
        {
            mLastS = s;
            mLastGameName = game_name;
            mLastUid = uid;
            mLastRevId = rev_id;
            mLastSessId = sess_id;

            mLastSentTime = -1;
        }

        sendPutRequset(s, game_name, uid, rev_id, sess_id);
    }

    private void sendPutRequset(String s, String game_name, String uid, String rev_id, String sess_id)
    {

        // elapsedRealtime is milliseconds since boot and keeps counting through sleep, so
        // wall-clock changes do not affect expiry.
        long currTime = SystemClock.elapsedRealtime() / 1000;

        // Example with a timeout of 300: last post at 1000 s and now 1200 s gives 200 < 300, so it
        // is skipped; at 1300 s it is posted. A timeout of 0 posts on every call.
        boolean hasDataExpired = mLastSentTime < 0 || currTime - mLastSentTime >= mCacheServiceTimeout;

        if (hasDataExpired)
        {

            String body = String
                .format(
                    "{\"s\":\"%s\",\"game_name\":\"%s\",\"uid\":\"%s\",\"rev_id\":\"%s\",\"sess_id\":\"%s\",\"bundle_id\":\"%s\"}",
                    s, game_name, uid, rev_id, sess_id, mBundleId);

            mLog.i("CacheService", "Data", body);

            NetworkResponse resp = NetworkUtils.sendRequest("POST", mUrl, mHeaders, body, 0);

            if (resp.throwable == null)
            {
                String respStr = resp.body != null ? new String(resp.body) : "null";
                mLog.i("CacheService", "SendRequest", resp.code, "Body", respStr.replaceAll("\\s", ""));

                // Only a response without a throwable records the time, whatever the status code;
                // after a thrown error the send time is unchanged, so the next minute's run tries
                // again.
                mLastSentTime = currTime;
            }
            else
            {
                mLog.i("CacheService", "SendRequest", resp.throwable.getMessage());
            }
        }
        else
        {
            mLog.i("CacheService", "Ignore", "Not expired");
        }

    }

}
