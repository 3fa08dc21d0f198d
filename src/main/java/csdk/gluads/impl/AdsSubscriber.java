/*
 * Listens for ad-network broadcasts and counts privacy-stage broadcasts until every expected stage
 * is either added or ruled out, then triggers the advertising module's init callback. Any other
 * matching broadcast records which network served an ad. subscribe builds the filter, creates the
 * instance and registers it. Callers then poll isPrivacyReady and GetServedByAdNetworkAndClear.
 */
package csdk.gluads.impl;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.broadcastmanager.ISubscriber;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Collections;

/**
 * AdsSubscriber handle privacy stages and other broadcast related to ads. The class also collect
 * ad network trigger by broadcast
 */
public class AdsSubscriber implements ISubscriber {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final IAdvertisingListener mAdsListener;
    private final int mNumPrivacyStages;
    /**
     * Null until the first non-privacy broadcast; reset to an empty string after each read.
     */
    private String mServedByAdNetwork;

    private int privacyCounter = 0;
    private int privacyCounterDisabledUnsupported = 0;
    private boolean privacyReady;

    private AdsSubscriber(IAdvertisingListener adsListener, final int numPrivacyStages) {
        this.mAdsListener = adsListener;
        this.mNumPrivacyStages = numPrivacyStages;
        privacyReady = false;
        privacyCounter = 0;
    }

    public static AdsSubscriber subscribe(IBroadcastManger broadcastManger, IAdvertisingListener adsListener, final int numPrivacyStages) {
        IntentFilter filter = new IntentFilter();
        // Four actions per network: the bare network name, which marks an ad served, plus the
        // added, disabled and unsupported privacy-stage actions with the network as suffix.
        for (int i = 0; i < Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            filter.addAction(Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.added." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.disabled." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.unsupported." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
        }
        AdsSubscriber ret = new AdsSubscriber(adsListener, numPrivacyStages);
        broadcastManger.subscribe(ret, Collections.singleton(filter));
        return ret;
    }

    public String GetServedByAdNetworkAndClear() {
        String servedByAdNetwork = mServedByAdNetwork;
        mServedByAdNetwork = "";
        return servedByAdNetwork;
    }

    public boolean isPrivacyReady() {
        return privacyReady;
    }

    @Override
    public void onReceive(IBroadcastManger broadcastManger, Intent intent) {
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.contains("privacy.stage.")) {
                // Matched by substring, so the stage word after the privacy prefix decides which
                // counter moves.
                if (action.contains("added")) {
                    privacyCounter++;
                } else if (action.contains("disabled") || action.contains("unsupported")) {
                    privacyCounterDisabledUnsupported++;
                }
                mLog.i("ADVERTISING.BROADCAST.PRIVACY.STATUS: " + action);
                // Disabled or unsupported stages are subtracted from the expected count. For
                // example, with 3 stages and one disabled, readiness comes on the second added
                // broadcast (2 == 3 - 1). The check runs on every privacy broadcast, so
                // handleOnInit runs each time the counts meet.
                if (privacyCounter == mNumPrivacyStages - privacyCounterDisabledUnsupported) {
                    mLog.i("ADVERTISING.BROADCAST.PRIVACY.READY");
                    ((AdvertisingImpl) mAdsListener).handleOnInit();
                    privacyReady = true;
                }
            } else {
                // Any other accepted action is a network name, kept until
                // GetServedByAdNetworkAndClear reads it.
                mServedByAdNetwork = action;
            }
        } else {
            // Null or empty actions are only logged and change no state.
            mLog.i("ADVERTISING.BROADCAST.ERROR", "m", "unsupported-action", "v", action);
        }
    }
}
