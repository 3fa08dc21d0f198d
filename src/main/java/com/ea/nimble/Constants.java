package com.ea.nimble;

/** Intent extras and actions shared by WebView and CustomTabActivity. */
public class Constants {
    public static final String EXTRA_URL = "com.ea.nimble.extra.URL";
    public static final String EXTRA_REDIRECT_URL = "com.ea.nimble.extra.REDIRECT_URL";
    public static final String EXTRA_ERROR = "com.ea.nimble.extra.ERROR";
    public static final String CUSTOM_TAB_REDIRECT_ACTION = "com.ea.nimble.action.CUSTOM_TAB_REDIRECT";
}
