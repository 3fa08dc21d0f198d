package com.nordanix.plugins.gluanalytics;

/**
 * What the analytics backends tell the rest of the program (GluAnalyticsEventHandler puts it on the bus).
 */
public interface IAnalyticsCallback {
    void onInit(String deviceId, String source, String revID, String gaid, String androidId, String appSetId);

    void onDestroy();

    void onUserIdChanged(String uid, String revID);

    void recordAnalyticsRequest(String assoc, String name, String mapKey, String fullType, String val, String op, String reqId);

    void onUpdateSessionId();

    void internalTargetedAdsChanged(boolean internalTargetedAds);

    void setPushToken(String pushNotificationsToken);
}
