/*
 * Decides whether an ad of one ad type may be shown at a given placement. It keeps per-placement
 * show counters against caps from a frequency config, separate cross-promo counters, and an
 * optional cap for the whole ad type. The constructor loads counters and caps from a
 * SharedPreferences file chosen by ad type. update() replaces caps from fresh config and clears
 * counters whose timestamp changed, onNewSession() advances session counters, and increaseCount()
 * records each show, while isLimitReached() and shouldShowCrossPromo() read the same state. The
 * persisted maps are read and changed while holding the SharedPreferences object as the lock, and
 * each change is handed to Common.saveMap under its key.
 */
package csdk.gluads;

import android.content.Context;
import android.content.SharedPreferences;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrequencyController {

    /**
     * Base preference file name; getSharedPrefsNameByAdType appends a suffix so interstitial and
     * rewarded interstitial keep separate files.
     */
    private static final String SHARED_PREFS_NAME = "gluFrequency";
    private static final String FREQUENCY_COUNT_KEY = "frequencyCountKey";
    private static final String FREQUENCY_CAP_KEY = "frequencyCapKey";
    /**
     * Keys read inside each cap entry: cap is the show limit, timestamp and resetTimeStamp clear
     * counters when their value changes, spacing sets the gap between cross promos, and session
     * sets how many onNewSession calls a count survives.
     */
    private static final String FREQUENCY_CAP = "cap";
    private static final String FREQUENCY_TIMESTAMP = "timestamp";
    private static final String FREQUENCY_SPACING = "spacing";
    private static final String FREQUENCY_SESSION = "session";
    private static final String FREQUENCY_SESSION_KEY = "frequencySessionKey";

    private static final String CROSS_PROMO_FREQUENCY_COUNT_KEY = "crossPromoFrequencyCountKey";
    private static final String CROSS_PROMO_FREQUENCY_CAP_KEY = "crossPromoFrequencyCapKey";
    private static final String CROSS_PROMO_FREQUENCY_SESSION_KEY = "crossPromoFrequencySessionKey";

    private static final String AD_TYPE_FREQUENCY_CAP_KEY = "adTypeFrequencyCapKey";
    private static final String AD_TYPE_FREQUENCY_COUNT_KEY = "adTypeFrequencyCountKey";
    /**
     * Config section whose entries are keyed by ad type name rather than by placement.
     */
    private static final String AD_TYPE_KEY = "type";
    private static final String FREQUENCY_RESET_TIMESTAMP = "resetTimeStamp";
    private final String mAdvertisementType;

    private final SharedPreferences mSharedPrefs;
    /**
     * Count caches map a placement, or the ad type, to a Number; cap caches map it to a nested map
     * of the keys above. mShowCount lives only in memory and starts at zero with each instance.
     */
    private Map<String, Object> mFrequencyCountCache, mFrequencyCapCache, mFrequencySessionCache, mShowCount;
    private Map<String, Object> mCrossPromoFrequencyCountCache, mCrossPromoFrequencyCapCache, mCrossPromoFrequencySessionCache;
    private Map<String, Object> mAdTypeFrequencyCapCache, mAdTypeFrequencyCountCache;
    private boolean mShouldIgnoreGlobalFreqCapping;
    /**
     * Earliest second, on the getCurrentServerTime clock, at which another rules refresh may be
     * reported; it is not persisted, so a new instance can report at once.
     */
    private long mLastRulesRefreshRequestTS;
    public FrequencyController(final String advertisementType, final Context context, final Map<String, Object> adsFrequency) {
        mAdvertisementType = advertisementType;
        // Stored values take precedence. The adsFrequency argument only seeds the placement and ad
        // type caps when nothing was stored, and the seeded maps are not written back here, so
        // they are saved only when update() runs.
        mSharedPrefs = context.getSharedPreferences(getSharedPrefsNameByAdType(mAdvertisementType, SHARED_PREFS_NAME), Context.MODE_PRIVATE);
        mFrequencyCountCache = Common.loadMap(mSharedPrefs, FREQUENCY_COUNT_KEY);
        mFrequencyCapCache = Common.loadMap(mSharedPrefs, FREQUENCY_CAP_KEY);
        mFrequencySessionCache = Common.loadMap(mSharedPrefs, FREQUENCY_SESSION_KEY);

        if ((adsFrequency != null) && (mFrequencyCapCache.size() == 0)) {
            mFrequencyCapCache = ConfigUtil.getMap(adsFrequency, mAdvertisementType, Collections.EMPTY_MAP);
        }

        mCrossPromoFrequencyCountCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY);
        mCrossPromoFrequencyCapCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY);
        mCrossPromoFrequencySessionCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY);
        mShowCount = new ConcurrentHashMap<>();

        mAdTypeFrequencyCountCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY);
        mAdTypeFrequencyCapCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY);
        if ((adsFrequency != null) && (mAdTypeFrequencyCapCache.size() == 0)) {
            mAdTypeFrequencyCapCache = ConfigUtil.getMap(adsFrequency, AD_TYPE_KEY, Collections.EMPTY_MAP);
        }

        // Ad type caps are ignored until enableGlobalFrequencyCapping is called, so by default
        // only placement caps apply.
        mShouldIgnoreGlobalFreqCapping = true;
        mLastRulesRefreshRequestTS = 0;
    }

    // Makes the per ad type caps (the "type" section of the frequency config) apply in addition to placement caps
    public void enableGlobalFrequencyCapping() {
        mShouldIgnoreGlobalFreqCapping = false;
    }

    /**
     * Example: cap 3 with stored count 3 gives true, while count 2 gives false. A placement with
     * no cap entry reads as 0 through getLongValue and is never limited.
     */
    private boolean internal_isLimitReached(final String advertisementPlacement) {
        boolean isLimitReached;
        //apply placement frequency capping
        synchronized (mSharedPrefs) {
            long currentFrequencyCount = getLongValue(mFrequencyCountCache, advertisementPlacement);
            long limitCount = getLongValue(mFrequencyCapCache.get(advertisementPlacement), FREQUENCY_CAP);
            // limitCount 0 means unlimited, so if limitCount not 0, check the limits
            isLimitReached = (limitCount > 0) && (currentFrequencyCount >= limitCount);
        }

        return isLimitReached;
    }

    /**
     * Same test as internal_isLimitReached, but keyed by this controller's ad type in the ad type
     * maps.
     */
    private boolean internal_isLimitReachedForAdType() {
        boolean isGlobalLimitReached;
        //apply global frequency capping for given ad type
        synchronized (mSharedPrefs) {
            long currentAdTypeFrequencyCount = getLongValue(mAdTypeFrequencyCountCache, mAdvertisementType);
            long limitAdTypeFrequencyCount = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType), FREQUENCY_CAP);
            // limitCount 0 means unlimited, so if limitCount not 0, check the limits
            isGlobalLimitReached = ((limitAdTypeFrequencyCount > 0) && (currentAdTypeFrequencyCount >= limitAdTypeFrequencyCount));
        }

        return isGlobalLimitReached;
    }

    /**
     * The ad type cap is consulted only after enableGlobalFrequencyCapping; reaching either cap
     * blocks the placement.
     */
    public boolean isLimitReached(final String advertisementPlacement) {
        return (!mShouldIgnoreGlobalFreqCapping && internal_isLimitReachedForAdType()) || internal_isLimitReached(advertisementPlacement);
    }

    /**
     * mShowCount counts every recorded show, whether cross-promoted or not. With spacing 2 a cross
     * promo is allowed only when showCount % 3 == 2, that is at counts 2, 5 and 8, leaving two
     * regular shows between promos; spacing 0 skips this test. It then passes only if the
     * cross-promo cap is 0 or not yet reached.
     */
    public boolean shouldShowCrossPromo(final String advertisementPlacement) {
        synchronized (mSharedPrefs) {
            long currentShowCount = getLongValue(mShowCount, advertisementPlacement);
            long spacing =  getLongValue(mCrossPromoFrequencyCapCache.get(advertisementPlacement), FREQUENCY_SPACING);
            if ((spacing != 0) && ((currentShowCount % (spacing + 1)) != spacing)) {
                return false;
            }

            long currentFreqCount = getLongValue(mCrossPromoFrequencyCountCache, advertisementPlacement);
            long freqCap = getLongValue(mCrossPromoFrequencyCapCache.get(advertisementPlacement), FREQUENCY_CAP);
            return (freqCap == 0) || (currentFreqCount < freqCap);
        }
    }

    /**
     * Call at the start of each session. For each cap entry with a positive session value, the
     * session counter climbs by one per call. With session 3 the counter goes 0 to 1, 2 and 3, and
     * the fourth call finds 3, drops the session counter and clears the show count, so the cap
     * starts over. Entries without a session value are left alone. The second block repeats this
     * for cross-promo caps with their own maps.
     */
    public void onNewSession() {
        synchronized (mSharedPrefs) {
            if (mFrequencyCapCache.size() > 0) {
                boolean needsUpdate = false;

                for (Map.Entry<String, Object> entry : mFrequencyCapCache.entrySet()) {
                    String key = entry.getKey();
                    long sessionCap = getLongValue(entry.getValue(), FREQUENCY_SESSION);
                    if (sessionCap > 0) {
                        long currentSessionCount = getLongValue(mFrequencySessionCache, key);
                        // if sessionCap is 3, then numbers to count that player is on session 1, 2 or 3
                        if (currentSessionCount < sessionCap) {
                            mFrequencySessionCache.put(key, currentSessionCount + 1);
                        } else {
                            // the session cap has been reached, so start counting sessions again
                            mFrequencySessionCache.remove(key);
                            // adjust freq count accordingly
                            if (mFrequencyCountCache.containsKey(key)) {
                                mFrequencyCountCache.remove(key);
                                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
                            }
                        }
                        needsUpdate = true;
                    }
                }

                if (needsUpdate) {
                    // Flush the cache to disk
                    Common.saveMap(mSharedPrefs, FREQUENCY_SESSION_KEY, mFrequencySessionCache);
                }
            }

            if (mCrossPromoFrequencyCapCache.size() > 0) {
                boolean needsUpdate = false;

                for (Map.Entry<String, Object> entry : mCrossPromoFrequencyCapCache.entrySet()) {
                    String key = entry.getKey();
                    long sessionCap = getLongValue(entry.getValue(), FREQUENCY_SESSION);
                    if (sessionCap > 0) {
                        long currentSessionCount = getLongValue(mCrossPromoFrequencySessionCache, key);
                        // if sessionCap is 3, then numbers to count that player is on session 1, 2 or 3
                        if (currentSessionCount < sessionCap) {
                            mCrossPromoFrequencySessionCache.put(key, currentSessionCount + 1);
                        } else {
                            // the session cap has been reached, so start counting sessions again
                            mCrossPromoFrequencySessionCache.remove(key);
                            // adjust freq count accordingly
                            if (mCrossPromoFrequencyCountCache.containsKey(key)) {
                                mCrossPromoFrequencyCountCache.remove(key);
                                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                            }
                        }
                        needsUpdate = true;
                    }
                }

                if (needsUpdate) {
                    // Flush the cache to disk
                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY, mCrossPromoFrequencySessionCache);
                }
            }
        }
    }

    /**
     * Applies a fresh frequency config. Placement caps for this ad type replace the stored ones
     * wholesale, so a placement missing from the new config loses its cap, while cross-promo
     * settings are put per placement and older ones remain. An empty section for this ad type, or
     * for "type", leaves the matching stored caps as they were.
     */
    public void update(Map<String, Object> adsFrequency) {
        synchronized (mSharedPrefs) {
            Map<String, Object> newPlacementTimeStamps = ConfigUtil.getMap(adsFrequency, mAdvertisementType, Collections.EMPTY_MAP);
            if (newPlacementTimeStamps.size() != 0) {
                Map<String, Object> updated = Common.createMap();

                updated.putAll(newPlacementTimeStamps);

                for (Map.Entry<String, Object> entry : updated.entrySet()) {
                    String key = entry.getKey();

                    boolean wasCapChanged = false;
                    // if it is not session capping, check if the new timestamp is different from the last one
                    if (getLongValue(entry.getValue(), FREQUENCY_SESSION) <= 0) {
                        long newTimeStamp = getLongValue(entry.getValue(), FREQUENCY_TIMESTAMP);
                        long currentTimeStamp = getLongValue(mFrequencyCapCache.get(key), FREQUENCY_TIMESTAMP);
                        if (newTimeStamp != currentTimeStamp) {
                            // timestamp changed, so reset the frequency capping counter
                            wasCapChanged = true;
                            if (mFrequencyCountCache.containsKey(key)) {
                                mFrequencyCountCache.remove(key);
                                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
                            }
                        }
                    }

                    // If the placement's main timestamp changed, its cross-promo count is reset
                    // even when the cross promo is session capped. Otherwise a session-capped
                    // cross promo keeps its count until onNewSession clears it.
                    Map<String,Object> crossPromoSettings = (Map<String, Object>) Common.get((Map<String, Object>) entry.getValue(), "crossPromo");
                    if (crossPromoSettings != null) {
                        if ((getLongValue(crossPromoSettings, FREQUENCY_SESSION) <= 0) || wasCapChanged) {
                            // For FREQUENCY_SESSION capping we don't check the timestamp, but we will have to check if the timestamp changed for the other capping types
                            long newCrossPromoTimeStamp = getLongValue(crossPromoSettings, FREQUENCY_TIMESTAMP);
                            long currentCrossPromoTimeStamp = getLongValue(mCrossPromoFrequencyCapCache.get(key), FREQUENCY_TIMESTAMP);
                            if ((newCrossPromoTimeStamp != currentCrossPromoTimeStamp) || wasCapChanged) {
                                // timestamp changed, so reset the frequency capping counter
                                if (mCrossPromoFrequencyCountCache.containsKey(key)) {
                                    mCrossPromoFrequencyCountCache.remove(key);
                                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                                }
                            }
                        }
                        mCrossPromoFrequencyCapCache.put(key, crossPromoSettings);
                    }
                }

                //Replace the old map w/the new one
                mFrequencyCapCache = updated;

                //Flush the cache to disk
                Common.saveMap(mSharedPrefs, FREQUENCY_CAP_KEY, updated);
                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY, mCrossPromoFrequencyCapCache);
            }

            Map<String, Object> newAdTypeTimeStamps = ConfigUtil.getMap(adsFrequency, AD_TYPE_KEY, Collections.EMPTY_MAP);
            if (newAdTypeTimeStamps.size() != 0) {
                Map<String, Object> updated = Common.createMap();

                updated.putAll(newAdTypeTimeStamps);

                for (Map.Entry<String, Object> entry : updated.entrySet()) {
                    String key = entry.getKey();

                    // Only this controller's own ad type entry can clear the ad type count;
                    // entries for other types are stored but never counted here.
                    if (key.equals(mAdvertisementType)) {
                        // if it is not session capping, check if the new timestamp is different from the last one
                        if (getLongValue(entry.getValue(), FREQUENCY_SESSION) <= 0) {
                            // Ad type caps use resetTimeStamp rather than the placement timestamp
                            // key, and the same value drives
                            // internal_isFreqCountRefreshRequiredForAdType.
                            long newTimeStamp = getLongValue(entry.getValue(), FREQUENCY_RESET_TIMESTAMP);
                            long currentTimeStamp = getLongValue(mAdTypeFrequencyCapCache.get(key), FREQUENCY_RESET_TIMESTAMP);
                            if (newTimeStamp != currentTimeStamp) {
                                // timestamp changed, so reset the frequency capping counter
                                if (mAdTypeFrequencyCountCache.containsKey(key)) {
                                    mAdTypeFrequencyCountCache.remove(key);
                                    Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
                                }
                            }
                        }
                    }
                }

                //Replace the old map w/the new one
                mAdTypeFrequencyCapCache = newAdTypeTimeStamps;

                //Flush the cache to disk
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY, newAdTypeTimeStamps);
            }
        }
    }

    /**
     * Whole seconds from the device clock, the unit that resetTimeStamp is compared in.
     */
    long getCurrentServerTime() {
        return (System.currentTimeMillis() / 1000);
    }

    // Returns true if Ad type freq count data needs refresh from server
    private boolean internal_isFreqCountRefreshRequiredForAdType() {
        // A missing or non-positive resetTimeStamp means no refresh. Trace with
        // minTimeToNextRefreshInSeconds absent, so 60: at now 1000 with resetTimeStamp 900 and no
        // earlier request it returns true and sets the next allowed time to 1060. A call at 1030
        // then returns false and one at 1061 returns true. Before resetTimeStamp has passed it
        // returns false.
        long newTimeStamp = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType), FREQUENCY_RESET_TIMESTAMP);
        if (newTimeStamp <= 0) {
            return false;
        }

        long currentServerTimeSeconds = getCurrentServerTime();
        if (currentServerTimeSeconds > newTimeStamp) {
            if (mLastRulesRefreshRequestTS < currentServerTimeSeconds) {
                // mLastRulesRefreshRequestTS tracks when the next refresh for this ad type may be requested
                long refreshDelay = ConfigUtil.getLong(mAdTypeFrequencyCapCache.get(mAdvertisementType), "minTimeToNextRefreshInSeconds", 60);
                mLastRulesRefreshRequestTS = currentServerTimeSeconds + refreshDelay;
                return true;
            }
        }
        return false;
    }

    /**
     * Reports only for the ad type cap, and only after enableGlobalFrequencyCapping.
     */
    public boolean isFreqCountRefreshRequired(final String advertisementPlacement) {
        return (!mShouldIgnoreGlobalFreqCapping && internal_isFreqCountRefreshRequiredForAdType());
    }

    /**
     * Counts stop at the cap: with cap 3 the stored count never passes 3, and with no cap (0)
     * nothing is stored. The cross-promo count moves only when crossPromoted is true, but
     * mShowCount grows on every call, outside the lock, and feeds the spacing test in
     * shouldShowCrossPromo.
     */
    private void internal_increaseCount(boolean crossPromoted, final String advertisementPlacement) {
        //apply adPlacement buckets
        synchronized (mSharedPrefs) {
            long currentFrequencyCount = getLongValue(mFrequencyCountCache, advertisementPlacement);
            long limitCount = getLongValue(mFrequencyCapCache.get(advertisementPlacement), FREQUENCY_CAP);
            // make sure its 0 because if limitCount is 0 then it means is unlimited..
            if ((limitCount != 0) && (currentFrequencyCount < limitCount)) {
                mFrequencyCountCache.put(advertisementPlacement, currentFrequencyCount + 1);
                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
            }

            if (crossPromoted) {
                currentFrequencyCount = getLongValue(mCrossPromoFrequencyCountCache, advertisementPlacement);
                limitCount = getLongValue(mCrossPromoFrequencyCapCache.get(advertisementPlacement), FREQUENCY_CAP);
                // make sure its 0 because if limitCount is 0 then it means is unlimited..
                if ((limitCount != 0) && (currentFrequencyCount < limitCount)) {
                    mCrossPromoFrequencyCountCache.put(advertisementPlacement, currentFrequencyCount + 1);
                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                }
            }
        }

        long updatedCount = getLongValue(mShowCount, advertisementPlacement) + 1;
        mShowCount.put(advertisementPlacement, updatedCount);
    }

    /**
     * The same capped increment, applied to the ad type counter.
     */
    private void internal_increaseCountForAdType() {
        // apply freq capping for ad type from config
        synchronized (mSharedPrefs) {
            long currentFrequencyCountForAdType = getLongValue(mAdTypeFrequencyCountCache, mAdvertisementType);
            long limitCountForAdType = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType), FREQUENCY_CAP);
            // make sure its 0 because if limitCount is 0 then it means is unlimited..
            if ((limitCountForAdType != 0) && (currentFrequencyCountForAdType < limitCountForAdType)) {
                mAdTypeFrequencyCountCache.put(mAdvertisementType, currentFrequencyCountForAdType + 1);
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
            }
        }
    }

    /**
     * Call once per show. The ad type counter is bumped only after enableGlobalFrequencyCapping,
     * while the placement counters are bumped on every call.
     */
    public void increaseCount(boolean crossPromoted, final String advertisementPlacement) {
        if (!mShouldIgnoreGlobalFreqCapping) {
            internal_increaseCountForAdType();
        }

        internal_increaseCount(crossPromoted, advertisementPlacement);
    }

    /**
     * Reads key from obj as a long when obj is a Map and the value is a Number. A null or non-Map
     * obj, a null key, a missing key or a non-numeric value all give 0, which callers treat as no
     * cap or no count. longValue truncates, so 2.9 gives 2.
     */
    private static long getLongValue(Object obj, String key) {
        long value = 0;
        if ((key != null) && (obj != null) && (obj instanceof Map)) {
            Map<String, Object> container = (Map<String, Object>) obj;
            Object obj1 = container.get(key);
            if ((obj1 != null) && (obj1 instanceof Number)) {
                value = ((Number) obj1).longValue();
            }
        }
        return value;

    }

    /**
     * interstitial gives gluFrequencyINT and rewardedInterstitial gives gluFrequencyRV; every
     * other type shares the base name.
     */
    private static String getSharedPrefsNameByAdType(final String adType, final String sharedPrefsName) {
        if (adType.equals("interstitial")) return sharedPrefsName + "INT";
        else if (adType.equals("rewardedInterstitial")) return sharedPrefsName + "RV";
        else return sharedPrefsName;
    }

}
