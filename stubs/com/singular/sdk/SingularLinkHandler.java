/* Stand-in for Singular's deep-link callback (see Singular): told once the link that opened the app is resolved. */
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
