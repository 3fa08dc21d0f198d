/* Stand-in for ironSource's error (see IronSource): a code and a message. */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private final String mErrorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
