/*
 * Receives each matching intent together with the manager that delivered it.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.Intent;

public interface ISubscriber {
    void onReceive(IBroadcastManger broadcastManger, Intent intent);
}
