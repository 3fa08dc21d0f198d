package com.nordanix.plugins.gluanalytics.network;

/**
 * A request's result; code -1 (with the throwable) when the request failed.
 */
public class NetworkResponse {
    public final int code;
    public final byte[] body;
    /** The response's "nonce" header, null when absent. */
    public final String nonce;
    public final Throwable throwable;

    public NetworkResponse(int code, byte[] body, String nonce, Throwable throwable) {
        this.code = code;
        this.body = body;
        this.nonce = nonce;
        this.throwable = throwable;
    }
}
