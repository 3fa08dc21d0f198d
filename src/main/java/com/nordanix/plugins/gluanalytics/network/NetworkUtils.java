/*
 * Performs one blocking HTTPS request and packs the status code, body bytes and nonce response
 * header, or the IOException, into a NetworkResponse. sendRequest configures the connection,
 * writes a UTF-8 body for POST and PUT, reads the success or error stream fully and disconnects in
 * every case. The private readers copy a stream in 1 KB chunks and close it.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {
    public static NetworkResponse sendRequest(final String httpMethod, URL url, Map<String,String> headers, String requestBody, final int timeout) {
        HttpsURLConnection con = null;
        // Only exactly "POST" or "PUT" (case-sensitive) send a body, and requestBody must then be
        // non-null.
        boolean sendData = (TextUtils.equals(httpMethod,"POST") || TextUtils.equals(httpMethod,"PUT"));

        try {
            // The cast requires an https URL; any other scheme's connection is not an
            // HttpsURLConnection and throws ClassCastException, which is not caught here.
            con = (HttpsURLConnection) url.openConnection();

            GluTLS12SocketFactory.fixTLSPre21(con);

            con.setRequestMethod(httpMethod);
            if (headers != null) {
                for (Map.Entry<String,String> kv : headers.entrySet()) {
                    con.setRequestProperty(kv.getKey(), kv.getValue());
                }
            }
            con.setAllowUserInteraction(false);

            // Zero or negative keeps the connection's default timeouts; otherwise the same
            // milliseconds apply to both connect and read.
            if(timeout > 0) {
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);
            }

            con.setUseCaches(false);

            if(sendData) {
                con.setDoOutput(true);
                con.connect();

                OutputStream outputStream = con.getOutputStream();
                try {
                    outputStream.write(requestBody.getBytes("UTF-8"));
                } finally {
                    outputStream.close();
                }
            }
            else {
                con.connect();
            }

            int responseCode = con.getResponseCode();

            byte[] body;

            InputStream in = null;
            try {
                // Status 400 and above read the error stream, which can be null; a null stream
                // gives an empty body.
                if(responseCode >= 400) {
                    in = con.getErrorStream();
                }
                else {
                    in = con.getInputStream();
                }
                body = (in != null) ? readAsByteArrayAndClose(in) : new byte[0];
            }
            finally {
                if(in != null) {
                    in.close();
                }
            }

            // The nonce header is null when the response lacks it.
            return new NetworkResponse(responseCode, body, con.getHeaderField("nonce"), null);
        } catch (IOException e) {
           // Code -1 with a null body marks a transport failure; the exception is kept for the
           // caller.
           return new NetworkResponse(-1, null, null, e);
        }
        finally {
            if(con != null) {
                con.disconnect();
            }
        }
    }

    private static String readAsStringAndClose(InputStream in) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            // Decodes UTF-8 in 1024-char chunks until read returns -1; the reader and the stream
            // are closed even on failure.
            Reader rdr = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));

            try {
                while((len = rdr.read(buf)) >= 0) {
                    sb.append(buf, 0, len);
                }
                return sb.toString();
            }
            finally {
                if(rdr != null) {
                    rdr.close();
                }
            }
        } finally {
            if(in != null) {
                in.close();
            }
        }
    }

    private static byte[] readAsByteArrayAndClose(InputStream in) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int len;
            // Copies until read returns -1, so the stream must end; both streams are closed in the
            // finally even when reading fails.
            while((len = in.read(buf)) >= 0) {
                outputStream.write(buf, 0, len);
            }
            return outputStream.toByteArray();
        } finally {
            outputStream.close();
            in.close();
        }
    }
}
