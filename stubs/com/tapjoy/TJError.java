// Stand-in for the Tapjoy SDK, which no reachable registry serves: only the members the ads plug-in
// calls. Connect and set-user-id succeed; no placement ever has content. Callbacks are posted to the
// main looper.
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
