/*
 * Drives ironSource interstitials behind a placement-based ad interface. load and show turn
 * placement calls into the SDK's global interstitial calls, and the inner IntListener turns SDK
 * callbacks back into placement events. Because the SDK's load takes no placement, the manager
 * remembers the last loading placement, and the listener keeps the showing placement that
 * callbacks use to tag their events. The frequency controller from the base class counts a show
 * when the ad closes.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import csdk.gluads.max.EAPlacementListener;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceInterstitialManager extends EAIronSourceManagerBase {
    /**
     * Only one placement is tracked, so a second load before the first completes makes the
     * callback report the later placement.
     */
    private AtomicReference<String> mLoadingPlacement = new AtomicReference<>();
    private AtomicReference<IntListener> mListener = new AtomicReference<>(new IntListener());
    private boolean mIsLoadedIgnoreFrequencyCapping;

    public EAIronSourceInterstitialManager(final Callable<Activity> activityGetter,
                                           final Map<String, String> placementMapping,
                                           final Map<String, Object> defaultFrequency,
                                           final boolean sendImpressionData,
                                           boolean isLoadedIgnoreFrequencyCapping,
                                           boolean adQualityEnabled) {
        super(activityGetter, placementMapping, defaultFrequency, sendImpressionData, adQualityEnabled);
        // Registered globally in the constructor; destroy replaces it with null.
        IronSource.setInterstitialListener(mListener.get());
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    @Override
    protected void setShowingPlacement(String placement) {
        IntListener listener = mListener.get();
        if (listener != null) {
            listener.setShowingPlacement(placement);
        }
        super.setShowingPlacement(placement);
    }

    String loadingPlacement() {
        return mLoadingPlacement.get();
    }

    void setLoadingPlacement(String placement) {
        mLoadingPlacement.set(placement);
    }
    private boolean isCapped(String placement) {
        // A placement is capped when either the local frequency limit or ironSource's own
        // placement cap is reached.
        return frequencyController().isLimitReached(placement) || IronSource.isInterstitialPlacementCapped(placement);
    }

    @Override
    public void destroy() {
        // ironSourceではnullを渡す
        IronSource.setInterstitialListener(null);
        super.destroy();
    }

    @Override
    protected String adType() {
        return "interstitial";
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> extra) {
        // With the ignore flag set, readiness alone decides, and since show calls this method, a
        // capped placement can also be shown.
        return IronSource.isInterstitialReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> extra) {
        // The local cap is checked here even when the ignore flag is set, so load can report an
        // error where isLoaded would report ready.
        if (frequencyController().isLimitReached(placement)) {
            Exception error = new IllegalArgumentException("FrequencyCap limit.");
            sendPlacementEvent(placement, "loadFinished", error, extra);

        } else if (isLoaded(advertisementType, placement, extra)) {
            // An ad that is already ready reports success at once, without another SDK load.
            sendPlacementEvent(placement, "loadFinished", null, extra);

        } else {
            // ironSourceにはloadを呼び出すときにplacementが渡せない
            // そのため、ここでロード中のplacementを保存しておく
            setLoadingPlacement(placement);
            IronSource.loadInterstitial();
        }
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> extra) {
        if (!isLoaded(adType(), placement, extra)){
            Exception error = new IllegalStateException("Not ready");
            sendPlacementEvent(placement, "showStarted", error,null);

        } else {
            // The placement is stored before showInterstitial so the click, close and failure
            // callbacks can attribute their events.
            setShowingPlacement(placement);
            mLog.d("INTERSTITIAL.SHOW", "v", placement, "l", "ironSource");
            IronSource.showInterstitial(placement);
        }
    }

    class IntListener extends EAPlacementListener implements InterstitialListener {
        @Override
        public void onInterstitialAdReady() {
            EAIronSourceInterstitialManager.this.sendPlacementEvent(EAIronSourceInterstitialManager.this.loadingPlacement(), "loadFinished",  null, null);
        }

        @Override
        public void onInterstitialAdClicked() {
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "clicked", null, null);
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            Exception error = new IllegalStateException("Failed to load ad: " + ironSourceError.toString());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(EAIronSourceInterstitialManager.this.loadingPlacement(), "loadFinished", error, null);
        }

        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdClosed() {
            // The show is counted on close, not on open, and showFinished is sent afterwards.
            EAIronSourceInterstitialManager.this.frequencyController().increaseCount(false, showingPlacement());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            // Inside the listener this resolves to its own inherited setter, so only the
            // listener's copy is cleared, not the base class value.
            setShowingPlacement("");
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            Exception error = new IllegalStateException("Failed to show ad: " + ironSourceError.toString());
            // A show failure reuses the showStarted event with the error attached.
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "showStarted", error,null);
        }
    }
}
