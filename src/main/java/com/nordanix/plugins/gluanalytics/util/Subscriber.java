/*
 * Receives each matching intent together with the bus that delivered it.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;

public interface Subscriber {
    void onReceive(EventBus eventBus, Intent intent);
}
