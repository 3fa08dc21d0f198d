/*
 * Buffers calls on the tracking interface until a real implementation is supplied, then replays
 * them in arrival order and afterwards forwards calls straight through. Each forwarding method
 * checks under the object's lock whether the delegate is still unset or actions are still pending.
 * If so, it wraps the call and its arguments in an action and appends it. Otherwise it calls the
 * delegate outside the lock. delegateTo sets the delegate once and drains the queue on the calling
 * thread, running each action without holding the lock.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAppTracking implements IGluAppTracking {
    /**
     * Pending calls in arrival order, guarded by the lock on this; during a drain the head is the
     * action currently running, not one still waiting.
     */
    private final Queue<IAction1<IGluAppTracking>> mQueue = new ArrayDeque<>();
    /**
     * Null until delegateTo; once set it is never replaced, because delegateTo returns early if it
     * is already non-null.
     */
    private IGluAppTracking mAppTracking;

    /**
     * Only the first call has any effect; any later call returns at once without replacing the
     * delegate or draining. Example: logEvent("a") before this call is queued; while "a" runs
     * here, another thread's logEvent("b") sees a non-empty queue and is appended, so it runs next
     * in this same loop; a later logEvent("c") goes straight to the delegate.
     */
    public void delegateTo(IGluAppTracking appTracking) {
        IAction1<IGluAppTracking> fn = null;
        // On the first pass nothing has run yet, so the head must not be removed; on later passes
        // the head is the action that just finished.
        boolean first = true;

        synchronized (this) {
            if (mAppTracking != null) {
                return;
            }

            // Set under the lock so each concurrent caller sees either null, and queues, or the
            // finished assignment.
            mAppTracking = appTracking;
        }

        // The action being run stays at the head of the queue until it is done, so calls made
        // meanwhile keep queuing behind it and the original order is preserved.
        while (true) {
            synchronized (this) {
                if (!first) {
                    // Removing the finished action and the emptiness test share one locked block,
                    // so no caller can find the queue empty while an action is still waiting.
                    mQueue.poll();
                }

                if (mQueue.isEmpty()) {
                    // From here on unsafe_shouldQueue is false, since the delegate is set and the
                    // queue is empty, so every later call goes direct.
                    return;
                }

                first = false;
                // Copied into a local so the action can be run after the lock is released; the
                // field does not change after being set.
                appTracking = mAppTracking;
                fn = mQueue.peek();
            }

            // Run outside the lock so other threads can keep enqueuing without blocking. If the
            // action calls back into this object, that call lands behind it in the queue and runs
            // later in this loop, not re-entrantly.
            fn.apply(appTracking);
        }
    }

    @Override
    public void destroy() {
        synchronized (this) {
            // Destroy is deferred like any other call, so it runs after everything queued before
            // it and never before the delegate exists.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.destroy();
                    }
                });

                return;
            }
        }

        // mAppTracking is non-null here, because unsafe_shouldQueue returned false under the lock
        // and the field is never reset.
        mAppTracking.destroy();
    }

    @Override
    public void trackRevenue(final String currency, final double price, final Map<String, Object> extra) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // The action captures the caller's arguments; the extra map is held by reference,
                // so changes the caller makes before replay are seen when it runs.
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.trackRevenue(currency, price, extra);
                    }
                });

                return;
            }
        }

        // Called without the lock so a slow or re-entrant delegate does not block other callers.
        mAppTracking.trackRevenue(currency, price, extra);
    }

    @Override
    public void trackRevenueInUsd(final String productId, final double priceInUSD, final Map<String, Object> extra) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.trackRevenueInUsd(productId, priceInUSD, extra);
                    }
                });

                return;
            }
        }

        mAppTracking.trackRevenueInUsd(productId, priceInUSD, extra);
    }

    @Override
    public void trackRevenue(final String productId, final String receipt, final Map<String, Object> extra) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // Same shape as the other overload; the parameter types alone pick which delegate
                // method the replay calls.
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.trackRevenue(productId, receipt, extra);
                    }
                });

                return;
            }
        }

        mAppTracking.trackRevenue(productId, receipt, extra);
    }

    @Override
    public void internal_trackRevenue(final String productId, final String currency, final double price, final double priceInUSD, final Map<String, Object> extra) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // Both the currency price and the USD price are captured, so the replay passes
                // exactly the values given at call time.
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.internal_trackRevenue(productId, currency, price, priceInUSD, extra);
                    }
                });

                return;
            }
        }

        mAppTracking.internal_trackRevenue(productId, currency, price, priceInUSD, extra);
    }

    @Override
    public void logEvent(final String eventName) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.logEvent(eventName);
                    }
                });

                return;
            }
        }

        mAppTracking.logEvent(eventName);
    }

    @Override
    public void logEvent(final String eventName, final Map<String, Object> data) {
        synchronized (this) {
            // The data map is captured by reference, not copied here.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.logEvent(eventName, data);
                    }
                });

                return;
            }
        }

        mAppTracking.logEvent(eventName, data);
    }

    @Override
    public void onPause() {
        synchronized (this) {
            // Lifecycle calls keep their order relative to events, so a pause queued before an
            // event is replayed before it.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.onPause();
                    }
                });

                return;
            }
        }

        mAppTracking.onPause();
    }

    @Override
    public void onResume() {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.onResume();
                    }
                });

                return;
            }
        }

        mAppTracking.onResume();
    }

    /**
     * Empty body: neither queued nor forwarded, so the delegate's version of this method is never
     * reached through this class.
     */
    @Override
    public void onActivityResume() {

    }

    /**
     * Empty body, like onActivityResume; nothing is queued or passed on.
     */
    @Override
    public void onActivityPause() {

    }

    @Override
    public void setPushToken(final String pushNotificationsToken) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // The token given at call time is replayed, even if the caller has set a
                        // newer one since.
                        appTracking.setPushToken(pushNotificationsToken);
                    }
                });

                return;
            }
        }

        mAppTracking.setPushToken(pushNotificationsToken);
    }

    @Override
    public void setGlobalProperty(final String key, final String value, final boolean overrideExisting) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // overrideExisting is captured with the key and value, so the replay
                        // applies the same overwrite rule.
                        appTracking.setGlobalProperty(key, value, overrideExisting);
                    }
                });

                return;
            }
        }

        mAppTracking.setGlobalProperty(key, value, overrideExisting);
    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        appTracking.setCustomProperties(properties);
                    }
                });

                return;
            }
        }

        mAppTracking.setCustomProperties(properties);
    }

    @Override
    public void internal_SetRevID(final String revID) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // Queued in order with events, so events queued before this call are
                        // replayed before the id is set.
                        appTracking.internal_SetRevID(revID);
                    }
                });

                return;
            }
        }

        mAppTracking.internal_SetRevID(revID);
    }

    @Override
    public void setAppTrackingListener(final IAppTrackingListener listener) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // A listener set before delegation is attached only when the queue reaches
                        // this action.
                        appTracking.setAppTrackingListener(listener);
                    }
                });

                return;
            }
        }

        mAppTracking.setAppTrackingListener(listener);
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // Privacy updates are replayed in position, so events queued before the
                        // update are delivered to the delegate first.
                        appTracking.internal_updatePrivacyStatus(privacyStatus);
                    }
                });

                return;
            }
        }

        mAppTracking.internal_updatePrivacyStatus(privacyStatus);
    }

    @Override
    public void internal_logAdRevenueInUSD(final double adRevenue) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // The amount is captured as given; this class does no conversion or
                        // validation.
                        appTracking.internal_logAdRevenueInUSD(adRevenue);
                    }
                });

                return;
            }
        }

        mAppTracking.internal_logAdRevenueInUSD(adRevenue);
    }

    @Override
    public void internal_SetUserID(final String userID) {
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking appTracking) {
                        // Like internal_SetRevID, the id reaches the delegate only when the drain
                        // reaches this action.
                        appTracking.internal_SetUserID(userID);
                    }
                });

                return;
            }
        }

        mAppTracking.internal_SetUserID(userID);
    }

    // Must be called while holding the lock on this.
    private boolean unsafe_shouldQueue() {
        // Queue while there is no delegate, and also while earlier actions, including one now
        // running in delegateTo, are pending, so no new call overtakes them.
        return mAppTracking == null || mQueue.isEmpty() == false;
    }
}
