/*
 * Stand-in for Unity Ads 3 (not served by the registries this project reaches). No ad network is
 * reachable, so no Unity ad ever starts and a listener added here is never called.
 */
package com.unity3d.ads;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {

    public enum PlacementState { }

    public enum UnityAdsError { }

    public enum FinishState { }

    private static final List<IUnityAdsExtendedListener> sListeners = new ArrayList<>();

    public static void addListener(IUnityAdsExtendedListener listener) {
        sListeners.add(listener);
    }
}
