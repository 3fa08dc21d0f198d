/*
 * Buffers calls to an IAdvertising until a real implementation is supplied, then replays them in
 * arrival order and forwards later calls straight through. Each forwarding method checks
 * unsafe_shouldQueue under the instance lock. While no delegate is set, or while queued actions
 * are still being replayed, the call is wrapped as an IAction1 and appended to mQueue. Otherwise
 * the delegate is read under the lock and invoked outside it. delegateTo installs the delegate
 * once and drains the queue; destroy swaps in a DestroyedAdvertising and drops whatever is still
 * queued, while isLoaded, getReward and internal_updateCrossPromotion are never queued.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAdvertising implements IAdvertising {

  /**
   * Pending calls in arrival order. During replay the action being run stays at the head until it
   * returns, so the queue is non-empty for that whole time and concurrent callers keep queuing
   * behind it instead of overtaking it.
   */
  private final Queue<IAction1<IAdvertising>> mQueue = new ArrayDeque<>();
  /**
   * Null until delegateTo runs. After destroy it holds a DestroyedAdvertising, so it never goes
   * back to null and later delegateTo calls return early.
   */
  private IAdvertising mAdvertising;

  /**
   * Delegate subsequent actions to 'advertising'.
   *
   * <p>Any queued actions are replayed in their received order when this method is called.
   */
  public void delegateTo(IAdvertising advertising) {
    boolean isFirst;
    synchronized (this) {
      // Only the first call installs a delegate. Any later call, including one after destroy,
      // returns here and leaves the queue untouched.
      if (mAdvertising != null) {
        return;
      }
      mAdvertising = advertising;
      isFirst = true;
    }
    // Each pass runs one action outside the lock, so other threads calling in are not blocked
    // while the delegate works. The head is removed only on the following pass, after its action
    // has returned; isFirst skips that removal on the first pass. Example: with [load, show]
    // queued, pass 1 runs load, pass 2 polls load and runs show, and pass 3 polls show, finds the
    // queue empty and stops. An onPause arriving during pass 2 is appended and run in pass 3.
    while (true) {
      IAdvertising advertisingCopy;
      IAction1<IAdvertising> action;
      synchronized (this) {
        if (!isFirst) {
          mQueue.poll();
        }
        if (mQueue.isEmpty()) {
          break;
        }
        isFirst = false;
        // The delegate is read fresh on each pass. If destroy ran meanwhile, the queue was cleared
        // as well, so the next pass ends the loop.
        advertisingCopy = mAdvertising;
        action = mQueue.peek();
      }
      action.apply(advertisingCopy);
    }
  }

  @Override
  public boolean isLoaded(String adType, String placement, Map<String, Object> eventData) {
    IAdvertising advertising;
    synchronized (this) {
      // Returns false before any delegate is set. Otherwise it asks the delegate, even if queued
      // loads have not been replayed yet.
      advertising = mAdvertising;
      if (advertising == null) {
        return false;
      }
    }
    return advertising.isLoaded(adType, placement, eventData);
  }

  @Override
  public void load(final String adType, final String placement, Map<String, Object> eventData) {
    IAdvertising advertising;
    synchronized (this) {
      // A queued action captures the map returned by Common.shallowClone rather than the caller's
      // map. The direct path passes the caller's map unchanged.
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(eventData);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.load(adType, placement, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.load(adType, placement, eventData);
  }

  @Override
  public void show(final String adType, final String placement, Map<String, Object> eventData) {
    // Unlike the other methods, show clones eventData on both paths, so the delegate always
    // receives the map returned by Common.shallowClone.
    final Map<String, Object> copy = Common.shallowClone(eventData);
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                internal_show(advertising, adType, placement, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    // internal_show only forwards to the delegate's show, so queued and direct shows take the same
    // route.
    internal_show(advertising, adType, placement, copy);
  }

  @Override
  public void setAdvertisingListener(final IAdvertisingListener eventListener) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.setAdvertisingListener(eventListener);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.setAdvertisingListener(eventListener);
  }

  @Override
  public void onAdvertisementImpression(
      final String adType, final String placement, Map<String, Object> eventData) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(eventData);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.onAdvertisementImpression(adType, placement, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.onAdvertisementImpression(adType, placement, eventData);
  }

  @Override
  public void onAdvertisementClick(
      final String adType, final String placement, Map<String, Object> eventData) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(eventData);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.onAdvertisementClick(adType, placement, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.onAdvertisementClick(adType, placement, eventData);
  }

  @Override
  public void destroy() {
    IAdvertising advertising;
    // Reading and swapping under one lock means only one destroy call sees the original delegate.
    // A second call sees the DestroyedAdvertising and destroys that instead.
    synchronized (this) {
      advertising = mAdvertising;
      // Swap the advertising-adapter implementation with a dummy-implementation.
      mAdvertising = new DestroyedAdvertising();
      // Allow the queued objects to be gc'ed. Nothing in this queue can be run after calling
      // destroy.
      mQueue.clear();
    }
    // Null when destroy runs before delegateTo. In that case there is nothing to tear down, and
    // the queued calls are simply dropped.
    if (advertising != null) {
      advertising.destroy();
    }
  }

  @Override
  public void onPause() {
    IAdvertising advertising;
    synchronized (this) {
      // Lifecycle calls queue like the rest, so a pause followed by a resume made before
      // delegation is replayed in the same order.
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.onPause();
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.onPause();
  }

  @Override
  public void onResume() {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.onResume();
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.onResume();
  }

  @Override
  public void setUserIdentifier(
      final String userIdentifier, Map<String, Object> additionalUserData) {
    IAdvertising advertising;
    synchronized (this) {
      // Only the extra data map is cloned; the identifier string is captured as is.
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(additionalUserData);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.setUserIdentifier(userIdentifier, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.setUserIdentifier(userIdentifier, additionalUserData);
  }

  @Override
  public void discard(final String adType, final String placement, Map<String, Object> eventData) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(eventData);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.discard(adType, placement, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.discard(adType, placement, eventData);
  }

  @Override
  public void setCustomProperties(Map<String, Object> customProperties) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(customProperties);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.setCustomProperties(copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.setCustomProperties(customProperties);
  }

  @Override
  public Reward getReward(final String adType, final String identifier) {
    // Unlike the queued methods, this one neither locks nor queues. It goes straight to the
    // current delegate, which delegateTo or destroy must already have set.
    return mAdvertising.getReward(adType, identifier);
  }

  @Override
  public void internal_setGemsData(final String gemsData, Map<String, Object> properties) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        final Map<String, Object> copy = Common.shallowClone(properties);
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.internal_setGemsData(gemsData, copy);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.internal_setGemsData(gemsData, properties);
  }

  @Override
  public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.internal_updatePrivacyStatus(privacyStatus);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.internal_updatePrivacyStatus(privacyStatus);
  }

  @Override
  public void internal_updateRewardList(final Map<String, Object> placementToRewardMapping) {
    IAdvertising advertising;
    synchronized (this) {
      // This action, like internal_updateAdsFrequency, captures the caller's map itself. Any
      // change the caller makes before replay is what the delegate sees.
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.internal_updateRewardList(placementToRewardMapping);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.internal_updateRewardList(placementToRewardMapping);
  }

  @Override
  public void internal_updateAdsFrequency(final Map<String, Object> adsFrequency) {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.internal_updateAdsFrequency(adsFrequency);
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.internal_updateAdsFrequency(adsFrequency);
  }

  @Override
  public void internal_updateCrossPromotion(
      String websiteUrl,
      Map<String, Object> crossPromotionRules,
      Map<String, Object> packageVersionMapping) {
    // Like getReward, this reads mAdvertising without the lock and forwards immediately instead of
    // queuing.
    mAdvertising.internal_updateCrossPromotion(
        websiteUrl, crossPromotionRules, packageVersionMapping);
  }

  @Override
  public void internal_onNewSession() {
    IAdvertising advertising;
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(
            new IAction1<IAdvertising>() {
              @Override
              public void apply(IAdvertising advertising) {
                advertising.internal_onNewSession();
              }
            });
        return;
      }
      advertising = mAdvertising;
    }
    advertising.internal_onNewSession();
  }

  private void internal_show(
      IAdvertising advertising, String adType, String placement, Map<String, Object> copy) {
    advertising.show(adType, placement, copy);
  }

  // Caller must hold the lock on this instance.
  private boolean unsafe_shouldQueue() {
    // Queuing continues while the queue is non-empty, even after a delegate is set. This keeps a
    // call made during replay behind the pending ones. Example: with [load] still pending, a
    // direct show would otherwise reach the delegate before that load.
    return mAdvertising == null || !mQueue.isEmpty();
  }
}
