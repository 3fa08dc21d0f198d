package com.ea.nimble;

/** The answer of an auth view: the redirect URL it ended on, or "" when it failed or was cancelled. */
public interface WebViewCallback {
    void callback(String url);
}
