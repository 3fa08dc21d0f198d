package com.nordanix.plugins.gluanalytics;

/**
 * The privacy properties handed to Unity.
 */
public class CustomProperties {
    public Boolean usageSharing;
    public Boolean internalTargetedAds;
}
