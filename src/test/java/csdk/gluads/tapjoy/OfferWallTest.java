/*
 * Checks the Tapjoy offer wall created through the engine bridge. The test waits for Tapjoy to
 * connect. A show without a player id must fail at once. After the id is set, a second show puts
 * up a loading dialog, which goes away when the content request ends with nothing available for
 * the mapped placement.
 */
package csdk.gluads.tapjoy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.tapjoy.Tapjoy;

import csdk.gluads.EngineAds;
import csdk.gluads.IAdvertising;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Tapjoy offer wall, from the factory: connection, player id, loading screen, content request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineAds.class)
public class OfferWallTest {
    @Test
    public void theOfferWallNeedsThePlayerAndEndsWithoutContent() throws Exception {
        IAdvertising ads = EngineAds.start("{\"csdk\":{\"gluAds\":{\"disabled\":{\"configUpdate\":true},"
                + "\"components\":{\"offerWall\":\"tapjoy\"},"
                + "\"tapjoy\":{\"sdkKey\":\"tj-key\",\"offerWallPlacementMapping\":{\"*\":\"tj-wall\"}}}}}");
        // Polls for up to 1000 rounds of 10 ms, idling the main looper each round so that posted
        // work can run.
        for (int i = 0; i < 1000 && !Tapjoy.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ads.show("offerWall", "store", null);
        EngineAds.assertCalled("store", "offerWall store showStarted UserId is empty.");

        // Drops the first show's callback, so the await below can only match the second show.
        EngineAds.calls.clear();
        ads.setUserIdentifier("player-1", null);
        ads.show("offerWall", "store", null);
        // Runs only the next main-looper task, not an idle, so the loading dialog can be seen
        // while the content request is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        EngineAds.assertCalled("store", "offerWall store showStarted No content available for tj-wall");
        assertFalse(loading.isShowing());
    }
}
