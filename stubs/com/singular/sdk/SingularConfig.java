/* Stand-in for Singular's configuration (see Singular): the app's key. */
package com.singular.sdk;

public class SingularConfig {

    final String apiKey;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }
}
