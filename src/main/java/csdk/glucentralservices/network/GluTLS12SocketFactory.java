/*
 * Wraps the connection's current socket factory and forwards every call to it. The only change is
 * to the sockets it returns: SSL sockets get the three TLS versions enabled, and other sockets
 * pass through unchanged. fixTLSPre21 is the only way to build one, and it installs the wrapper
 * only below API 21, so newer devices keep the factory they had. Sockets come from the factory
 * when the connection connects.
 */
package csdk.glucentralservices.network;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android before 5.0 (API 21) supports TLS 1.2 but leaves it off: this factory turns it on in
 * every socket that the connection's own factory makes.
 */
public class GluTLS12SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory mDelegate;

    private GluTLS12SocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    public static void fixTLSPre21(HttpsURLConnection connection) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connection.setSSLSocketFactory(new GluTLS12SocketFactory(connection.getSSLSocketFactory()));
        }
    }

    private static Socket enableTLS12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are left as the wrapped factory chooses; only protocols change.
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over the already-open socket s; autoClose decides whether
        // closing the new socket also closes s.
        return enableTLS12(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS12(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS12(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS12(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS12(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
