/* Stand-in for Unity Ads 3's listener (see UnityAds). */
package com.unity3d.ads.mediation;

import com.unity3d.ads.UnityAds;

/**
 * Declares all six callbacks itself; in Unity Ads 3, four of them come from IUnityAdsListener.
 */
public interface IUnityAdsExtendedListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsClick(String placementId);

    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);
}
