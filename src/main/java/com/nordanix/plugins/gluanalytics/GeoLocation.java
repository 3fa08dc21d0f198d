package com.nordanix.plugins.gluanalytics;

/**
 * The device's public IP address and country, as the geo service reports them.
 */
public class GeoLocation {
    public final String ipAddress;
    public final String isoCode;

    public GeoLocation(String ipAddress, String isoCode) {
        this.ipAddress = ipAddress;
        this.isoCode = isoCode;
    }
}
