/*
 * Measures frame rate, memory and elapsed time for named placements and reports each one as a
 * performance event through IAnalytics when it ends. A Choreographer callback counts frames and
 * refreshes mLatestFPS once per sample interval. A single-thread scheduled executor runs
 * SampleTask at the same interval, which adds the current memory and capped FPS to every unpaused
 * sample in mPerfSamples. The type is a bitmask: 1 for time, 2 for memory and 4 for FPS. The
 * APP_PERFORMANCE sample starts in the constructor and is ended and restarted by onPause and
 * onResume. An optional launch-overhead sample is built at construction and sent by
 * internal_LogLaunchOverhead, which needs internal_SetAnalytics to have been called first because
 * flush reports through mAnalytics.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.view.Choreographer;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluPerformance implements IPerformance {

    private final YLogger mLog = YLogger.create(getClass());

    final String LOG_NAME_PERFORMANCE   = "PERFORMANCE";
    final String LOG_EVENT_SOURCE_SDK   = "SDK_STANDARD";
    /**
     * Placement key of the app-wide sample, which has type 7 and is managed by the lifecycle
     * methods.
     */
    final String APP_PERFORMANCE        = "APP_PERFORMANCE";

    // The sample interval of perf session.
    private double mSampleInterval;

    /**
     * Upper cap on the FPS fed into samples, and the starting value of each sample's minFPS.
     */
    private double mTargetFrameRate;
    /**
     * Live samples keyed by placement; SampleTask reads this map on the executor thread under
     * lock.
     */
    private HashMap<String, PerfSample> mPerfSamples;

    private ActivityManager mActivityManager;

    private boolean mDevBuild;
    /**
     * Static, so a timestamp recorded by perfSampleLogLaunchOverhead before any instance exists is
     * seen by the constructor; 0 means it was never recorded.
     */
    private static long preSDKLoadStartTimeStamp = 0;
    private boolean mIsFirstLaunch;
    private boolean mHasVersionChanged;

    private final Object lock = new Object();
    /**
     * True while APP_PERFORMANCE is active; SampleTask does nothing while it is false.
     */
    private boolean mRunning;

    /**
     * Frame counters written by FrameTask on the Choreographer's thread and read by SampleTask
     * through mLatestFPS.
     */
    private int mFrameCount;
    private long mLastFrameTime;
    private double mLatestFPS;

    private ScheduledThreadPoolExecutor mExecutor;
    private FrameTask mFrameTask;

    private IAnalytics mAnalytics;

    /**
     * Launch-overhead sample kept outside mPerfSamples, so SampleTask never updates it.
     */
    PerfSample mPreInitSample;

    class FrameTask implements Choreographer.FrameCallback {

        private Choreographer choreographer;

        public FrameTask() {
            try {
                // Choreographer.getInstance throws on a thread without a Looper; the catch then
                // repeats the lookup and start on the UI thread.
                choreographer = Choreographer.getInstance();
                start();

            } catch (Exception e) {
                mLog.e("PerfSample", "m", "GluPerformance is created in a thread without looper!");

                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        choreographer = Choreographer.getInstance();
                        start();
                    }
                });
            }
        }

        public void start() {
            if (choreographer != null) {
                choreographer.postFrameCallback(this);
            }
        }

        public void end() {
            if (choreographer != null) {
                choreographer.removeFrameCallback(this);
            }
        }

        @Override
        public void doFrame(long frameTimeNanos) {

            // The first frame after construction or onResume only records a timestamp, so time
            // spent idle is not counted as one long frame.
            if (mLastFrameTime == 0) {
                // Ignore the lag of the first frame.
                mLastFrameTime = frameTimeNanos;

            } else {
                mFrameCount++;

                // Frames keep counting until a full interval has passed. For example, with a 1.0 s
                // interval, 58 frames over 1.02 s give 58 / 1.02 ≈ 56.9 FPS, and then the counter
                // resets.
                double dt = (double) (frameTimeNanos - mLastFrameTime) * 1e-9;
                if (!(dt < mSampleInterval)) {

                    mLastFrameTime = frameTimeNanos;

                    mLatestFPS = (double) (mFrameCount) / dt;
                    mFrameCount = 0;
                }
            }

            // Re-posting on every frame keeps the callback running until end() removes it.
            choreographer.postFrameCallback(this);
        }

    }

    class SampleTask implements Runnable {

        @Override
        public void run() {
            // Skips the run when there are no samples or the app sample is stopped; memory is read
            // outside the lock because it is a system call.
            synchronized (lock) {
                if(mPerfSamples.size() == 0 || !mRunning ) {
                    return;
                }
            }


            double memory = getUsedMemory();

            // Capped at the target, so with a target of 30 and a measured 60, samples record 30.
            double fps = Math.min(mLatestFPS, mTargetFrameRate);

            synchronized (lock) {

                for(PerfSample sample : mPerfSamples.values()) {

                    if(sample.isPaused) {
                        continue;
                    }
                    sample.sampleCount++;

                    // memory sampling
                    if ((sample.type & 2) != 0) {
                        sample.totalMemory += memory;

                        if (sample.maxMemory < memory) {
                            sample.maxMemory = memory;
                        }
                    }

                    // FPS sampling
                    if ((sample.type & 4) != 0) {

                        sample.totalFPS += fps;

                        sample.lastFPS = fps;

                        if (sample.minFPS > fps) {
                            sample.minFPS = fps;
                        }

                        if (sample.maxFPS < fps) {
                            sample.maxFPS = fps;
                        }

                    }
                }

            }//synchronized
        }
    }

    /**
     * Total PSS of this process, which the platform reports in kilobytes, converted to megabytes;
     * for example, 153600 KB becomes 150.0.
     */
    private double getUsedMemory() {
        int pid = android.os.Process.myPid();
        int pids[] = new int[1];
        pids[0] = pid;
        Debug.MemoryInfo[] MI = mActivityManager.getProcessMemoryInfo(pids);
        return ( (double)MI[0].getTotalPss() / (1024 ));
    }

    /**
     * sampleInterval is in seconds and becomes the executor period in milliseconds, so 0.5 gives
     * 500 ms. scheduleAtFixedRate rejects a period of zero, so the interval must be at least 0.001
     * s. mLatestFPS starts at the target, so samples taken before real frames are measured record
     * the target rate.
     */
    public GluPerformance(Context context, double sampleInterval, double targetFrameRate, boolean isDevBuild,
                   double preInit, boolean isFirstLaunch, boolean hasVersionChanged) {
        mSampleInterval     = sampleInterval;
        mTargetFrameRate    = targetFrameRate;

        mPerfSamples = new HashMap<String, PerfSample>();
        mDevBuild = isDevBuild;
        mIsFirstLaunch = isFirstLaunch;
        mHasVersionChanged = hasVersionChanged;

        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        mFrameCount = 0;
        mLastFrameTime = 0;
        mLatestFPS = targetFrameRate;

        mFrameTask = new FrameTask();

        mExecutor = new ScheduledThreadPoolExecutor(1);

        long interval = (long)(sampleInterval * 1000);

        mExecutor.scheduleAtFixedRate(new SampleTask(), 0, interval, TimeUnit.MILLISECONDS);

        // Set after scheduling, so the first run at zero delay may see false or an empty map and
        // return early.
        mRunning = true;

        mPreInitSample = null;
        // Must run before perfSampleStart so that mPreInitSample exists by the end of
        // construction.
        logPreBootSample(preInit);

        // type 7: FPS | memory | time
        perfSampleStart(APP_PERFORMANCE, 7, null);
    }

    /**
     * The mRunning check stops the app sample from being reported twice if onPause already ended
     * it; shutdown stops further sampling runs.
     */
    public void destroy() {
        if(mRunning) {
            perfSampleEnd(APP_PERFORMANCE, null);
            mRunning = false;
        }
        mFrameTask.end();
        mExecutor.shutdown();
    }

    /**
     * Restarts APP_PERFORMANCE as a new sample rather than continuing the old one, then resumes
     * every sample whose userData contains the key autoPause, whatever its value.
     */
    public void onResume() {
        //restart framerate count.
        mFrameCount     = 0;
        mLastFrameTime  = 0;

        mFrameTask.start();

        if(!mRunning) {
            mRunning = true;
            perfSampleStart(APP_PERFORMANCE, 7, null);
        }

        // resume autoPause samples
        Set<String> set = mPerfSamples.keySet();
        for(String placement : set) {

            PerfSample sample = mPerfSamples.get(placement);
            if(sample.userData != null && sample.userData.containsKey("autoPause")) {
                perfSampleAction(placement, 1);
            }
        }
    }

    /**
     * Reports and ends the app sample, then marks every remaining sample as suspended and pauses
     * those with autoPause; perfSampleAction only locks on cancel, and Java monitors are
     * reentrant.
     */
    public void onPause() {
        if(mRunning) {
            perfSampleEnd(APP_PERFORMANCE, null);
            mRunning = false;
        }

        mFrameTask.end();


        synchronized (lock) {
            Iterator<Map.Entry<String, PerfSample>> iter = mPerfSamples.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, PerfSample> item = iter.next();
                PerfSample sample = item.getValue();
                sample.isSuspended = true;

                if (sample.userData != null && sample.userData.containsKey("autoPause")) {
                    perfSampleAction(item.getKey(), 0);
                }
            }
        }
    }

    public void internal_SetAnalytics(IAnalytics analytics)
    {
        mAnalytics = analytics;
    }

    /**
     * Sends the launch-overhead sample at most once; flush needs mAnalytics, so
     * internal_SetAnalytics must come first.
     */
    public void internal_LogLaunchOverhead()
    {
        if(mPreInitSample != null )
        {
            PerfSample sample = mPreInitSample;
            this.flush(sample);
            mPreInitSample = null;
        }


    }


    /**
     * A duplicate placement is logged and ignored. The sample is built outside the lock, and a
     * start memory reading is taken only in dev builds.
     */
    public void perfSampleStart(String placement, int type, Map<String, ?> data) {

        synchronized (lock) {
            if (mPerfSamples.containsKey(placement)) {
                mLog.e("PerfSampleStart", "m", "placement has already exist, ignored.", "placement", placement);
                return;
            }
        }

        PerfSample sample = new PerfSample();

        sample.placement = placement;
        sample.type = type;
        sample.userData = data;

        sample.maxMemory = 0;
        sample.totalMemory = 0;
        sample.startMemory = (mDevBuild)? getUsedMemory() : 0.0;
        sample.endMemory = 0;

        sample.minFPS = mTargetFrameRate;
        sample.maxFPS = 0;
        sample.totalFPS = 0;
        sample.lastFPS = 0;

        sample.sampleCount = 0;

        sample.startTimeStamp = SystemClock.uptimeMillis();
        sample.isSuspended = false;
        sample.isPaused = false;
        sample.startPausedTimeStamp = 0;
        sample.pausedTimeTotal = 0;
        sample.preInitTime = 0;

        synchronized (lock) {
            mPerfSamples.put(placement, sample);
        }
    }
    /**
     * Removing the sample under the lock stops SampleTask from updating it before it is reported.
     * Non-empty data replaces the userData given at start rather than merging with it.
     */
    public void perfSampleEnd(String placement, Map<String, ?> data) {

        PerfSample sample;
        synchronized (lock) {
            if (!mPerfSamples.containsKey(placement)) {
                mLog.e("PerfSampleEnd", "m", "placement is not exist, ignored." , "placement", placement);
                return;
            }

            sample = mPerfSamples.get(placement);
            mPerfSamples.remove(placement);
        }

        if (data != null && data.size() != 0) {
            sample.userData = data;
        }

        sample.endMemory = (mDevBuild) ? getUsedMemory() : 0.0;

        flush(sample);
    }

    /**
     * Covers only APP_PERFORMANCE; each group is -1 when that sample is missing, paused or lacks
     * the matching type bit. The time is uptime minus start minus total paused time.
     */
    public PerfMeasure perfGetValues() {
        PerfMeasure values = new PerfMeasure();

        boolean isExist = mPerfSamples.containsKey(APP_PERFORMANCE);
        PerfSample sample = mPerfSamples.get(APP_PERFORMANCE);

        if ( isExist  && (sample.type & 4) != 0 && !sample.isPaused) {

            values.averageFPS = sample.totalFPS / sample.sampleCount;
            values.lastFPS = sample.lastFPS;
            values.minFPS = sample.minFPS;
            values.maxFPS = sample.maxFPS;

        } else {
            values.averageFPS = -1;
            values.lastFPS = -1;
            values.minFPS = -1;
            values.maxFPS = -1;
        }

        if ( isExist  && (sample.type & 2) != 0 && !sample.isPaused) {
            values.startMem = sample.startMemory;
            values.maxMem = sample.maxMemory;
            values.currentMem = this.getUsedMemory();
        } else {
            values.startMem = -1;
            values.maxMem = -1;
            values.currentMem = -1;
        }

        if ( isExist  && (sample.type & 1) != 0 && !sample.isPaused) {
            values.time = SystemClock.uptimeMillis() - sample.startTimeStamp - sample.pausedTimeTotal;

        } else {
            values.time = -1;
        }
        return values;

    }

    /**
     * Action 0 pauses, 1 resumes and 2 cancels without reporting. It returns false for an unknown
     * placement or when the sample is already in the requested state, and true with no change for
     * other codes. For example, pausing at 10000 ms and resuming at 12500 ms adds 2500 to
     * pausedTimeTotal.
     */
    public boolean perfSampleAction(String placement, int action) {

        if (!mPerfSamples.containsKey(placement)) {
            return false;
        }

        PerfSample sample = mPerfSamples.get(placement);

        switch(action) {

            case 2: // cancel
                synchronized (lock) {
                    mPerfSamples.remove(placement);
                }
                break;

            case 0: // pause
                if (sample.isPaused) {
                    return false;
                }

                sample.isPaused = true;
                sample.startPausedTimeStamp = (double)SystemClock.uptimeMillis();
                break;

            case 1: // resume
                if (!sample.isPaused) {
                    return false;
                }

                sample.isPaused = false;
                sample.pausedTimeTotal += (double)SystemClock.uptimeMillis() - sample.startPausedTimeStamp;
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Static so it can be called before construction; the constructor then times launch overhead
     * from this moment.
     */
    public static void perfSampleLogLaunchOverhead()
    {
        preSDKLoadStartTimeStamp = SystemClock.uptimeMillis();
    }

    /**
     * A positive preInitSDK, given in seconds, takes precedence and is stored as milliseconds (1.5
     * becomes 1500.0). Otherwise the stored start timestamp is used and the elapsed time is
     * computed at flush. With neither, no sample is created.
     */
    public void logPreBootSample(double preInitSDK) {

        if(0 == preSDKLoadStartTimeStamp && !(preInitSDK > 0)) {//not using prebootSample
            return;
        } else {

        // log PreBoot sample. Time consume of create GluAnalytics
        mPreInitSample = new PerfSample();

        mPreInitSample.placement = "LAUNCH_OVERHEAD";
        mPreInitSample.userData = null;
        mPreInitSample.type = 1;

        if(preInitSDK > 0) {
            mPreInitSample.preInitTime = 1000.0*preInitSDK;
        } else {
            mPreInitSample.startTimeStamp = preSDKLoadStartTimeStamp;
        }

        mPreInitSample.isSuspended = false;
        }
    }

    /**
     * Builds the event map from a copy of userData, the launch flags and the metrics selected by
     * the type bits. For example, with three memory samples of 100, 120 and 110, it reports
     * max_mem 120 and avg_mem 110. The event type string is the type number, such as "7".
     */
    private void flush(PerfSample sample) {
        if (sample == null) {
            return;
        }

        HashMap<String, Object> data;
        if (sample.userData == null) {
            data = new HashMap<String, Object>();
        } else {
            data = new HashMap<String, Object>(sample.userData);
        }

        if (mIsFirstLaunch) {
            data.put("isFirstLaunch", "true");
        }

        if (mHasVersionChanged) {
            data.put("wasVersionUpdated", "true");
        }

        // memory
        if ((sample.type & 2) != 0) {
            if (mDevBuild) {
                data.put("start_mem", sample.startMemory);
                data.put("end_mem", sample.endMemory);
            }

            if (sample.sampleCount != 0) {
                data.put("max_mem", sample.maxMemory);

                data.put("avg_mem", sample.totalMemory / sample.sampleCount);

            } else if (mDevBuild) {
                // With no periodic samples, dev builds fall back on the start and end readings.
                data.put("max_mem", Math.max(sample.startMemory, sample.endMemory));
                data.put("avg_mem", (sample.startMemory + sample.endMemory) * 0.5);
            }
        }

        // FPS
        if ((sample.type & 4) != 0 && sample.sampleCount != 0) {

            data.put("min_fps",    sample.minFPS);
            data.put("avg_fps",    sample.totalFPS / sample.sampleCount);

            data.put("target_fps", mTargetFrameRate);

        }

        // time
        if ((sample.type & 1) != 0) {

            // A preset preInitTime wins; otherwise time runs from start to now, minus all paused
            // time, including a pause that is still open.
            if (sample.preInitTime > 0) {
                data.put("time_ms", sample.preInitTime);
            } else {
                double now = SystemClock.uptimeMillis();
                double paused = sample.pausedTimeTotal + (sample.isPaused ? now - sample.startPausedTimeStamp : 0);
                data.put("time_ms", now - sample.startTimeStamp - paused);
            }

            if (sample.isSuspended) {
                data.put("is_suspended", true);
            }
        }

        mAnalytics.internal_perfEvent(sample.placement, LOG_NAME_PERFORMANCE, String.valueOf(sample.type), null, LOG_EVENT_SOURCE_SDK, data);

    }

    /**
     * Per-placement accumulator; timestamps are uptime milliseconds stored as doubles, and the
     * totals divided by sampleCount give the averages.
     */
    private class PerfSample {

        String                  placement;

        int                     type;
        Map<String, ?>          userData;

        double                  startMemory;
        double                  endMemory;
        double                  maxMemory;
        double                  totalMemory;

        long                    sampleCount;

        double                  minFPS;
        double                  maxFPS;
        double                  totalFPS;
        double                  lastFPS;

        /**
         * Launch overhead in milliseconds when supplied directly; a positive value overrides the
         * computed time in flush.
         */
        double                  preInitTime;

        /*live cycle of perf.*/
        double                  startTimeStamp;
        /**
         * Set on samples that were alive at onPause and reported as is_suspended when they are
         * flushed.
         */
        boolean                 isSuspended;

        /*pause perf.*/
        boolean                 isPaused;

        double                  startPausedTimeStamp;
        double                  pausedTimeTotal;


    }
}
