/*
 * Provides Future instances that never block: ones already completed with a value or a failure,
 * and a settable one completed later by set, setException or cancel. The settable future keeps its
 * outcome in two volatile fields, a state code and a result slot, and moves from the initial state
 * to exactly one terminal state. The first of set, setException or cancel to run wins, and later
 * calls return false. Reading the result is a poll rather than a wait: only get with a
 * non-positive timeout is supported.
 */
package csdk.gluads.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {
    public static <V> Future<V> successful(V value) {
        return new SuccessfulFuture<>(value);
    }

    public static <V> Future<V> failed(Throwable failure) {
        return new FailedFuture<V>(failure);
    }

    public static <V> SettableFuture<V> settable() {
        return new SettableFuture<>();
    }

    private static class FailedFuture<V> implements Future<V> {
        public final Throwable failure;

        public FailedFuture(Throwable failure) {
            this.failure = failure;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            // Each call wraps the stored failure in a new ExecutionException, matching how Future
            // reports a failed computation.
            throw new ExecutionException(failure);
        }

        /**
         * Already done, so the timeout is irrelevant and the call reduces to the untimed get.
         */
        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return get();
        }
    }

    private static class SuccessfulFuture<V> implements Future<V> {
        public final V value;

        private SuccessfulFuture(V value) {
            this.value = value;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return get();
        }
    }

    public static class SettableFuture<V> implements Future<V> {
        @Override
        public boolean isCancelled() {
            return doneRes == DONE_RES_CANCELLED;
        }

        @Override
        public boolean isDone() {
            return doneRes != DONE_RES_INITIAL;
        }

        @Override
        public V get() {
            throw new UnsupportedOperationException("Blocking get is not supported.");
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws ExecutionException, TimeoutException {
            // Any positive timeout is refused instead of waited on; a timeout of zero or less
            // makes this a non-blocking poll, and the unit is ignored.
            if (timeout > 0) {
                throw new UnsupportedOperationException("Blocking get() is not supported.");
            }

            // Polling before completion, for example get(0, SECONDS) before set has run, reports
            // TimeoutException.
            if (!isDone()) {
                throw new TimeoutException();
            }

            if (doneRes == DONE_RES_CANCELLED) {
                throw new CancellationException();
            } else if (doneRes == DONE_RES_FAILED) {
                throw new ExecutionException((Throwable) result);
            }

            // Unchecked cast: in the completed state result holds the value passed to set, which
            // may be null.
            return (V) result;
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            if (isDone()) {
                return false;
            }

            doneRes = DONE_RES_CANCELLED;
            return true;
        }

        private static final int DONE_RES_INITIAL = 0;
        private static final int DONE_RES_COMPLETED = 1;
        private static final int DONE_RES_FAILED = 2;
        private static final int DONE_RES_CANCELLED = 3;

        private volatile Object result;
        private volatile int doneRes;

        /**
         * Writes result before doneRes so that a reader which sees the new volatile state also
         * sees the result without taking the lock.
         */
        public synchronized boolean set(V result) {
            if (isDone()) {
                return false;
            }

            this.result = result;
            doneRes = DONE_RES_COMPLETED;
            return true;
        }

        public synchronized boolean setException(Throwable throwable) {
            if (isDone()) {
                return false;
            }

            result = throwable;
            doneRes = DONE_RES_FAILED;
            return true;
        }
    }
}
