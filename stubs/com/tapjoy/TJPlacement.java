// Stand-in for the Tapjoy SDK, which no reachable registry serves: only the members the ads plug-in
// calls. Connect and set-user-id succeed; no placement ever has content. Callbacks are posted to the
// main looper.
package com.tapjoy;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    /** No content is ever served: the request fails with no fill. */
    public void requestContent() {
        final TJPlacement placement = this;
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRequestFailure(placement, new TJError(204, "No content available for " + mName));
            }
        });
    }

    public boolean isContentAvailable() {
        return false;
    }

    public void showContent() {
    }
}
