/*
 * A component subscribes to activity events by passing an ActivityEventCallbacks to
 * registerActivityEventCallbacks. ApplicationLifecycle then calls it for results, new intents and
 * focus changes.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;

public interface IApplicationLifecycle {
    /** Activity events that ApplicationLifecycle passes on to each registered component. */
    interface ActivityEventCallbacks {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onNewIntent(Activity activity, Intent intent);

        void onWindowFocusChanged(boolean hasFocus);

        boolean onBackPressed();
    }

    void registerActivityEventCallbacks(ActivityEventCallbacks callbacks);
}
