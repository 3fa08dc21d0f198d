package csdk.glucustomersupport.util;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple class to post Runnable objects to a task queue so they are run in a FIFO order.
 *
 */
public class GluTaskQueue {
    /**
     * One pending task, plus whether it must be posted to the main thread.
     */
    private class QueueObject {
        public Runnable runnable;
        public boolean runOnUiThread;
    }

    private Queue<QueueObject> mQueue = new LinkedList<>();
    /**
     * Starts false, so tasks only queue up until resume, which runs them.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean();
    /**
     * True while one thread is draining the queue. Guarded by this.
     */
    private boolean mDraining;

    /**
     * Suspend queue execution.
     */
    public void suspend() {
        mIsRunning.set(false);
    }

    /**
     * Resume queue execution. The queue starts suspended, so this must be called before any task runs.
     */
    public void resume() {
        mIsRunning.set(true);
        run();
    }

    /**
     * Execute the given runnable object on whatever thread calls run.
     */
    public void run(Runnable runnable) {
        run(runnable, false);
    }

    /**
     * Execute the given runnable object on the UI thread.
     */
    public void runOnUiThread(Runnable runnable) {
        run(runnable, true);
    }

    private void run(Runnable runnable, boolean runOnUiThread) {
        QueueObject obj = new QueueObject();
        obj.runnable = runnable;
        obj.runOnUiThread = runOnUiThread;

        synchronized (this) {
            mQueue.add(obj);
        }

        // Draining happens on the posting thread. Only one thread drains at a time, so dequeue
        // order is FIFO and runs do not overlap.
        run();
    }

    private void run() {
        synchronized (this) {
            if (mDraining) {
                return;
            }
            mDraining = true;
        }
        // Checked between tasks, so suspend lets the current task finish.
        while (true) {
            QueueObject obj = null;
            synchronized (this) {
                if (mIsRunning.get() && !mQueue.isEmpty()) {
                    obj = mQueue.poll();
                }
                if (obj == null) {
                    mDraining = false;
                    break;
                }
            }

            // UI tasks are only posted here, so they can run after later non-UI tasks have already
            // run.
            if (obj.runOnUiThread) {
                GluUtil.runOnUIThread(obj.runnable);
            } else {
                try {
                    obj.runnable.run();
                } catch (RuntimeException | Error e) {
                    synchronized (this) {
                        mDraining = false;
                    }
                    throw e;
                }
            }
        }
    }
}
