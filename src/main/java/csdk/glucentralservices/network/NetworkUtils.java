/*
 * Sends HTTPS requests and returns the outcome as a NetworkResponse rather than throwing.
 * openConnection sets the method, headers and timeouts, writes a UTF-8 body for POST or PUT, and
 * connects. sendRequest then reads the whole body and the headers, and downloadIntoFile streams a
 * 2xx body into a file. Any exception becomes a response with code -1 and the exception attached.
 * copyData and copyIntoFile are public stream helpers, which Downloader also uses.
 */
package csdk.glucentralservices.network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Helper to create network connections.
 */
public class NetworkUtils {
    /**
     * Applies only to connecting; the caller's timeoutMS is used as the read timeout.
     */
    private static final int REQUEST_TIME_OUT_MS = 3000;

    // Create a network requests.
    public static NetworkResponse sendRequest(final String httpMethod,
                                              final URL url,
                                              final Map<String, String> headers,
                                              final String requestBody,
                                              final long timeoutMS) {
        // Declared outside the try so that the finally block can close the stream and disconnect
        // on every path.
        HttpsURLConnection connection = null;
        InputStream in = null;
        try {
            // open connection
            connection = openConnection(httpMethod, url, headers, requestBody, timeoutMS);

            // read response into a byte array (which can be then converted into a string if needed). Also extract headers.
            int responseCode = connection.getResponseCode();
            in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can give null when the server sent no body, and that case yields an
            // empty array instead of a null body.
            byte[] body = in != null ? readAsByteArrayAndClose(in) : new byte[0];

            Map<String, List<String>> responseHeaders = connection.getHeaderFields();
            // A null exception marks a finished exchange, including 4xx and 5xx codes, which
            // callers must check themselves.
            return new NetworkResponse(responseCode, body, responseHeaders, null);
        }
        catch(SSLHandshakeException e) {
            System.out.println("SSLHandshakeException occurred: " + e.getMessage());
            Throwable cause = e.getCause();
            if (cause != null) {
                System.out.println("Cause: " + cause.getMessage());
            }
            e.printStackTrace();
            // On failure, code -1 is returned with a null body and null headers.
            return new NetworkResponse(-1, null, null, e);
        }
        catch(Exception e) {
            System.out.println("Exception type: " + e.getClass());
            return new NetworkResponse(-1, null, null, e);
        }
        finally {
            // close ignores null, which covers a failure before the stream was opened.
            close(in);
            if(connection != null) { connection.disconnect(); }
        }
    }

    // Download a file
    public static NetworkResponse downloadIntoFile(final URL url,
                                                   final File dest,
                                                   final long timeoutMS) {
        HttpsURLConnection connection = null; InputStream in = null;
        try {
            // open connection
            connection = openConnection("GET", url, Collections.<String, String>emptyMap(), null, timeoutMS);

            // write response into the destination file.
            int responseCode = connection.getResponseCode();
            // A non-2xx code is returned without reading the body, and dest is never opened; a
            // 404, for example, gives NetworkResponse(404, null, null, null).
            if(responseCode < 200 || responseCode >= 300) { return new NetworkResponse(responseCode, null, null, null); }
            in = connection.getInputStream(); copyIntoFile(in, dest);
            return new NetworkResponse(responseCode, null, null, null);
        }catch(Exception e) {
            // Also covers IOExceptions thrown while writing dest, which report -1 and not the HTTP
            // code.
            return new NetworkResponse(-1, null, null, e);
        }finally {
            close(in);
            if(connection != null) { connection.disconnect(); }
        }
    }

    public static void copyData(final InputStream in, final OutputStream out) throws IOException {
        // Reads in 16 KB chunks until read returns -1; the output stream is not flushed or closed
        // here.
        byte [] buffer = new byte[16384];
        while(true) {
            int count = in.read(buffer); if(count < 0) { break; }
            out.write(buffer, 0, count);
        }
    }

    // Copy the contents of an inputstream into a file (inputstream will NOT be closed).
    public static void copyIntoFile(final InputStream in, final File f) throws IOException {
        // Creates the file or truncates an existing one, and its parent directory must already
        // exist.
        OutputStream out = new FileOutputStream(f);
        try {
            copyData(in, out);
        } finally {
            // Only the output stream is closed; the caller still owns the input stream.
            out.close();
        }
    }

    private static HttpsURLConnection openConnection(final String httpMethod,
                                                     final URL url,
                                                     final Map<String, String> headers,
                                                     final String requestBody,
                                                     final long timeoutMS)
            throws IOException {

        // The match is exact and case-sensitive, so "post" sends no body.
        boolean sendData = TextUtils.equals(httpMethod, "POST") || TextUtils.equals(httpMethod, "PUT");

        // create connection and set various fields (method, default headers, timeout, etc)
        HttpsURLConnection ret = (HttpsURLConnection) url.openConnection();
        GluTLS12SocketFactory.fixTLSPre21(ret);
        ret.setRequestMethod(httpMethod);
        // headers must not be null; downloadIntoFile passes an empty map for this reason.
        for(Map.Entry<String, String> kv : headers.entrySet()) {
            ret.setRequestProperty(kv.getKey(), kv.getValue());
        }
        ret.setAllowUserInteraction(false);
        // The long timeout is cast to int, so 5000L becomes 5000 ms.
        ret.setConnectTimeout(REQUEST_TIME_OUT_MS); ret.setReadTimeout((int)timeoutMS);
        ret.setUseCaches(false);

        // In case of POST or PUT, enable connection output and send content as UTF-8.
        if(sendData) {
            // setDoOutput has to come before connect. requestBody must not be null here, or
            // getBytes throws and the caller reports -1.
            ret.setDoOutput(true); ret.connect();
            OutputStream outputStream = ret.getOutputStream();
            try {
                outputStream.write(requestBody.getBytes("UTF-8"));
            }finally {
                outputStream.close();
            }
        } else { ret.connect(); }
        return ret;
    }

    /**
     * Despite its name, this closes only the byte buffer; sendRequest's finally closes the input
     * stream.
     */
    private static byte[] readAsByteArrayAndClose(final InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyData(in, out);
            return out.toByteArray();
        }finally {
            out.close();
        }
    }

    private static void close(final Closeable c) {
        if(c == null) { return; }
        // A failure while closing is ignored because the result has already been produced.
        try { c.close(); } catch (IOException e) { }
    }
}
