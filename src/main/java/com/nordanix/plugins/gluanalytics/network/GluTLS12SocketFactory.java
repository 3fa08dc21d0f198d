package com.nordanix.plugins.gluanalytics.network;

import javax.net.ssl.HttpsURLConnection;

/**
 * Turns TLS 1.2 on before Android 5.0 (API 21), with central services' socket factory.
 */
public class GluTLS12SocketFactory {
    public static void fixTLSPre21(HttpsURLConnection connection) {
        csdk.glucentralservices.network.GluTLS12SocketFactory.fixTLSPre21(connection);
    }
}
