/* Stand-in for Singular's configuration (see Singular): the app's key, the custom user id and the deep-link handler. */
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {

    final String apiKey;
    public boolean enableLogging;
    public int logLevel;
    public String customUserId;
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    /** The intent that opened the app: its link is resolved on init and handed to the handler. */
    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        this.linkIntent = intent;
        this.linkHandler = handler;
        return this;
    }
}
