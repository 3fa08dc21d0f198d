/*
 * Base for per-ad-type managers that ask central services whether a cross-promo target is blocked
 * before loading an ad. The channel and handler ids are built by appending baseAdType to fixed
 * prefixes. loadAdOnCrossPromoTargetAppCheck publishes a check request. handleEvent receives the
 * response, records blocked placements, then calls directLoad, which is empty in this class.
 * isCrossPromoBlocked reads that record. subscribe must run before publishing or onDestroy,
 * because mEventBus is only assigned there.
 */
package csdk.gluads.eventbus;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GluAdsManagerEventHandler implements GluEventBus.IEventHandler {

    private final static String PREFIX_HANDLER        = "@csdk.gluAdsManager";
    private final static String PREFIX_CHANNEL        = "#csdk.gluAdsManager";
    private final static String CHANNEL_GLUCENTRALSERVICES        = "#csdk.gluCentralServices";

    private GluEventBus      mEventBus;
    /**
     * Keys are placements whose latest response said blocked; every stored value is true and is
     * never read.
     */
    private ConcurrentHashMap mCrossPromotionsBlocked;

    private String mChannel;
    private String mHandler;
    private Object mToken;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    protected GluAdsManagerEventHandler(String baseAdType) {
        mChannel = PREFIX_CHANNEL + baseAdType;
        mHandler = PREFIX_HANDLER + baseAdType;
        // Starts as the global token until subscribe replaces it with the one the bus returns.
        mToken = GluEventBus.GLOBAL_TOKEN;
        mCrossPromotionsBlocked = new ConcurrentHashMap();
    }

    public void subscribe(GluEventBus eventBus) {
        mEventBus = eventBus;
        mToken = eventBus.subscribe(
            GluEventBus.GLOBAL_TOKEN,
            mHandler,
            Arrays.asList(mChannel),
            this
        );
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    protected void loadAdOnCrossPromoTargetAppCheck(String placement, String targetBundleID, final Map<String, Object> extra){
        Map<String, Object> data = Common.createMap();
        data.put("placementName", placement);
        data.put("campaignName", targetBundleID);
        if(extra != null) data.put("extra", extra);
        // mChannel is sent with the request; handleEvent listens for the response on that same
        // channel.
        mEventBus.publish(mToken, new GluEventBus.Event("#csdk.gluCentralServices",
                "requestCrossPromoTargetAppCheck", mChannel, data));
    }

    protected void directLoad(String placement, final Map<String, Object> extra){

    }

    protected boolean isCrossPromoBlocked(String placement){
        return mCrossPromotionsBlocked.keySet().contains(placement);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) throws Exception {
        if (mChannel.equals(evt.channel)) {
            switch (evt.action) {
                case "responseCrossPromoTargetAppCheck": {
                    String placement = ConfigUtil.getString(evt.data, "placementName", null);
                    Map<String, Object> extra = ConfigUtil.getMap(evt.data, "extra", null);
                    // The status is compared case-insensitively and counts as not blocked when
                    // absent; for example, "BLOCKED" marks the placement blocked.
                    Boolean isBlocked = ConfigUtil.getString(evt.data, "status", "").equalsIgnoreCase("blocked");
                    mLog.d("GluAds: responseCrossPromoTargetAppCheck", evt.data.toString());

                    // A response without placementName is ignored entirely, and no load follows
                    // it.
                    if (placement != null){
                        if (isBlocked) {
                            mCrossPromotionsBlocked.put(placement, true);
                        } else {
                            mCrossPromotionsBlocked.remove(placement);
                        }

                        // directLoad runs for blocked and unblocked placements alike; the block
                        // state is recorded first, so isCrossPromoBlocked already reflects this
                        // response.
                        directLoad(placement, extra);
                    }

                    break;
                }
            }
        }
    }
}
