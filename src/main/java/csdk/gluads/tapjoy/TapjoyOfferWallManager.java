/*
 * Shows an offer wall for a placement through the Tapjoy SDK and reports progress to one
 * replaceable listener as offerWall placement events. show() checks the connection, the placement
 * mapping and the stored user id, shows the loading screen, sets the user id, and then requests
 * content for the placement. The inner listener takes over from there: it shows the content, or
 * reports failure, start, finish and click. A user id must arrive through setUserIdentifier or
 * internal_setGemsData before show can succeed, and the loading screen is shared between the
 * request path and the SDK callbacks.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class TapjoyOfferWallManager implements IAdvertising, TapjoyConnectState.Listener {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Never holds null: setAdvertisingListener and destroy replace null with the no-op listener,
     * so callbacks can call get() without checking.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    /**
     * Copied from the constructor's mapping, so later changes to the caller's map have no effect
     * here.
     */
    private final Map<String, String> mPlacementToPlacementId = Common.createMap();
    private final String mDefaultPlacementId;
    private final LoadingScreen mLoadingScreen;
    /**
     * Attached to start and finish events so the receiver can tell which network served them;
     * click events pass null instead.
     */
    private final Map<String, Object> mExtra;
    /**
     * Null whenever no usable id is set; show refuses to run until it is non-empty.
     */
    private final AtomicReference<String> mUserIdentifier;
    private final Activity mActivity;
    private final Context mApplicationContext;

    public TapjoyOfferWallManager(final Callable<Activity> activityGetter, final Map<String, String> placementMapping, final String defaultPlacementId,
                                         final LoadingScreen loadingScreen) {
        mPlacementToPlacementId.putAll(placementMapping);
        mDefaultPlacementId = defaultPlacementId;
        mLoadingScreen = loadingScreen;
        mExtra = Common.createMap();
        mExtra.put("mediationNetwork", "tapjoy");
        mUserIdentifier = new AtomicReference<>(null);
        // The activity is resolved once, at construction, and Common.call rethrows any checked
        // exception from the getter as a RuntimeException.
        mActivity = Common.call(activityGetter);
        mApplicationContext = mActivity.getApplicationContext();
    }

    /**
     * Always reports loaded, because content is requested only inside show.
     */
    @Override
    public boolean isLoaded(final String advertisementType, final String placement, final Map<String, Object> extra) {
        return true;
    }

    @Override
    public void load(final String advertisementType, final String placement, final Map<String, Object> extra) {

    }

    @Override
    public void show(final String advertisementType, final String placement, final Map<String, Object> extra) {
        mLog.d("OFFER_WALL.SHOW", "l", "tapjoy", "placement", placement);
        // A placement that is absent from the mapping falls back to the default id. A placement
        // mapped to null returns null rather than the default, and the isEmpty check below then
        // rejects it.
        final String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);
        // Each early exit reports a showStarted event carrying the exception, so a caller waiting
        // for a start event learns of the failure there.
        if (!Tapjoy.isConnected()) {
            onOfferWallShowFailed(placement, new Exception("Tapjoy is not connected."));
            return;
        }
        if (TextUtils.isEmpty(placementId)) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("No mapping for " + placement));
            return;
        }
        final String userId = mUserIdentifier.get();
        if (TextUtils.isEmpty(userId)) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("UserId is empty."));
            return;
        }
        // Posted to the main thread even when already on it, so the screen appears after this
        // method returns. It is dismissed on user-id failure, on request failure, when content
        // shows, or on pause.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.show();
            }
        });

        // The placement is created only after the SDK accepts the user id, so content is requested
        // under that id.
        Tapjoy.setUserID(userId, new TJSetUserIDListener() {
            @Override
            public void onSetUserIDSuccess() {
                Tapjoy.setActivity(mActivity);
                TJPlacementListener tapjoyListener = new TapjoyListener(placement);
                TJPlacement tapjoyPlacement = Tapjoy.getPlacement(placementId, tapjoyListener);
                // Sends a local broadcast whose action is "tapjoy" just before content is
                // requested.
                AdvertisingUtil.broadcastNetworkIntent(mApplicationContext, "tapjoy");
                tapjoyPlacement.requestContent();
            }

            @Override
            public void onSetUserIDFailure(String message) {
                mLoadingScreen.dismiss();
                onOfferWallShowFailed(placement, new IllegalArgumentException("Set UserId failed: " + message));
            }
        });
    }

    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
        mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onAdvertisementImpression(final String advertisementType, final String identifier, final Map<String, Object> extra) {

    }

    @Override
    public void onAdvertisementClick(final String advertisementType, final String identifier, final Map<String, Object> extra) {

    }

    /**
     * Ends the session and hides the loading screen, then detaches the listener so late SDK
     * callbacks reach only the no-op listener. The final call only logs.
     */
    @Override
    public void destroy() {
        onPause();
        mListener.set(NullAdvertisingListener.INSTANCE);
        onConnectStateChange(false);
    }

    @Override
    public void onPause() {
        mLoadingScreen.dismiss();
        if (Tapjoy.isConnected()) {
            Tapjoy.endSession();
        }
    }

    @Override
    public void onResume() {
        if (Tapjoy.isConnected()) {
            Tapjoy.startSession();
        }
    }

    @Override
    public void discard(final String advertisementType, final String identifier, final Map<String, Object> extra) {

    }

    @Override
    public void setUserIdentifier(final String userIdentifier, final Map<String, Object> extra) {
        mLog.d("OFFER_WALL.UPDATE.USER_ID", "l", "tapjoy", "userId", userIdentifier);
        // An empty string is stored as null, so clearing the id makes every later show fail with
        // "UserId is empty."
        if (TextUtils.isEmpty(userIdentifier)) {
            mUserIdentifier.set(null);
            return;
        }
        mUserIdentifier.set(userIdentifier);
    }

    @Override
    public void internal_setGemsData(final String gemsData, final Map<String, Object> extra) {
        mLog.d("OFFER_WALL.UPDATE.GEMSDATA", "l", "tapjoy", "gemsData", gemsData);
        // The user id becomes the Base64 form of the gems data, which overrides any id set
        // earlier.
        setUserIdentifier(GemsDataUtil.base64Encode(gemsData), null);
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> placementToRewardMapping) {

    }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> adsFrequency) {

    }

    @Override
    public void internal_updateCrossPromotion(final String adType, final Map<String, Object> placementMapping, final Map<String, Object> impressionMapping) {

    }

    @Override
    public void internal_onNewSession() {

    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {

    }

    @Override
    public void onConnectStateChange(boolean isConnecting) {
        mLog.d("OFFER_WALL", "l", "tapjoy", "Tapjoy is connecting", isConnecting);
    }

    /**
     * Shared failure path: it hides the loading screen and emits showStarted with the error
     * attached. Success later emits showStarted with a null error.
     */
    private void onOfferWallShowFailed(final String placement, final Exception e) {
        mLoadingScreen.dismiss();
        mLog.e("OFFER_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement, "e", e);
        mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", e, mExtra));
    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        return null;
    }

    /**
     * Bound to one placement name per show call, so every event it emits carries that name.
     */
    private class TapjoyListener implements TJPlacementListener {
        private final String mPlacement;


        public TapjoyListener(final String placement) {
            mPlacement = placement;
        }

        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            onOfferWallShowFailed(mPlacement, new Exception(tjError.message));
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            if (tjPlacement.isContentAvailable()) {
                // Content is shown only while the loading screen is still up, or if that screen
                // was never initialized. If the screen was dismissed during the request, for
                // example by onPause, the wall is skipped and reported as finished instead.
                if (!mLoadingScreen.isInitialized() || mLoadingScreen.isShowing()) {
                    tjPlacement.showContent();
                } else {
                    onContentDismiss(tjPlacement);
                }
            } else {
                // Unavailable content goes through the same failure path as a failed request, so
                // the caller sees a showStarted event with an error.
                onRequestFailure(tjPlacement, new TJError(0, "Content is not available for " + tjPlacement.getName()));
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            // The loading screen is hidden once the SDK reports the wall on screen, and
            // showStarted is sent with no error.
            mLoadingScreen.dismiss();
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showStarted", null, mExtra));
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showFinished", null, mExtra));
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        }

        @Override
        public void onClick(TJPlacement tjPlacement) {
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "clicked", null, null));
        }
    }
}
