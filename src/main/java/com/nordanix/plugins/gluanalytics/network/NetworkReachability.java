/*
 * Classifies the device's current connection as a label string: Ethernet, Wifi, Mobile, or on
 * older Android a 2G, 3G or 4G generation. It gives Unknown when the permission is missing or no
 * active network is connected. getNetworkType checks both, then takes the capability-based path on
 * API 21 and later or the NetworkInfo type path before that. Both paths share the
 * ConnectivityManager obtained in the constructor.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

public class NetworkReachability {
    public NetworkReachability(Context context) {
        this.mContext = context;
        // May be null if the service is unavailable; getNetworkType checks this before any use.
        this.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static final String NetworkType_Unknown = "Unknown";
    private static final String NetworkType_Ethernet = "Ethernet";
    private static final String NetworkType_Wifi = "Wifi";
    private static final String NetworkType_Mobile = "Mobile";
    private static final String NetworkType_4G = "4G";
    private static final String NetworkType_3G = "3G";
    private static final String NetworkType_2G = "2G";

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;

    private static boolean isPermissionGranted(@NonNull final Context context, String permission) {
        try {
            // Any exception from the permission check counts as not granted.
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch(Exception e) {
            return false;
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public String getNetworkType() {
        String networkType = NetworkType_Unknown;

        // Checked at run time too, since the annotation is only a lint hint; without the
        // permission the result is Unknown.
        if (!isPermissionGranted(this.mContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return networkType;
        }

        NetworkInfo activeNetworkInfo = null;
        if (mConnectivityManager != null) {
            @SuppressWarnings("deprecation")
            NetworkInfo temp = mConnectivityManager.getActiveNetworkInfo();
            activeNetworkInfo = temp;
        }
        // Only a connected active network reaches classification, which also ensures the manager
        // is non-null inside getNetworkTypeApi21.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                networkType = getNetworkTypeApi21();
            } else {
                networkType = getNetworkType(activeNetworkInfo);
            }
        }

        return networkType;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private String getNetworkTypeApi21() {
        String networkType = NetworkType_Unknown;
        // Scans all networks, not only the active one, and returns on the first with a recognized
        // transport; within one network Ethernet outranks Wifi, then cellular. For example,
        // networks listed as [cellular, wifi] yield Mobile. This path never yields 2G, 3G or 4G.
        Network[] networks = mConnectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return NetworkType_Ethernet;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkType_Wifi;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkType_Mobile;
                }
            }
        }
        return networkType;
    }

    private String getNetworkType(NetworkInfo activeNetworkInfo) {
        String networkType = NetworkType_Unknown;
        // Maps the legacy type constants; other types, such as Bluetooth, stay Unknown.
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            networkType = NetworkType_Ethernet;
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType_Wifi;
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // undetermined mobile
            networkType = NetworkType_Mobile;
            // For mobile the subtype refines the label; a subtype not listed below keeps Mobile.
            int netType = activeNetworkInfo.getSubtype();
            switch (netType) {
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkType = NetworkType_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = NetworkType_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = NetworkType_2G;
                    break;
            }
        }
        return networkType;
    }
}
