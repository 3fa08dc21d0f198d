// Stand-in for ironSource Ad Quality, which no reachable registry serves: only the members the ads
// plug-in calls. It accepts its setup, user id and revenue reports and passes nothing on.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityAdType { INTERSTITIAL, REWARDED_VIDEO }
