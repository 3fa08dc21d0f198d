package csdk.glucustomersupport.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import csdk.gluapptracking.TrackingHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A push from Google Play services reaches the push service; Helpshift's pushes go to Helpshift, once it is installed. */
@RunWith(RobolectricTestRunner.class)
public class GluCSFirebaseMessagingServiceTest {

    /** The service of the app that Android was asked to start (Firebase also asks Google Play services for a token). */
    private static Intent startedInTheApp() {
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null) {
                return started;
            }
        }
        return null;
    }

    /**
     * Google Play services broadcasts each push to the app, as a high-priority message; Android starts the
     * service that Firebase's receiver asks for.
     */
    private static List<String> pushes(String... origins) {
        Context app = RuntimeEnvironment.getApplication();
        for (String origin : origins) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "game@localhost")
                    .putExtra("google.message_id", "0:" + System.nanoTime()).putExtra("origin", origin));
            TrackingHost.await(() -> startedInTheApp() != null);
            Intent start = startedInTheApp();
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            assertEquals(GluCSFirebaseMessagingService.class.getName(), start.getComponent().getClassName());
            int handled = ShadowLog.getLogsForTag("CS").size();
            Robolectric.buildService(GluCSFirebaseMessagingService.class, start).create().startCommand(0, 1);
            TrackingHost.await(() -> ShadowLog.getLogsForTag("CS").size() > handled);
        }
        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Helpshift")) {
            said.add(item.msg);
        }
        ShadowLog.clear();
        return said;
    }

    @Test
    public void aPushReachesHelpshiftInstalledFromWhatTheGameLastSetUp() {
        // Before the game ever set Helpshift up, nothing is installed and its push is dropped.
        assertEquals(Arrays.asList("push dropped, not installed: {origin=helpshift}"), pushes("helpshift"));

        // What the game's last run left (GluHelpshift caches its install).
        RuntimeEnvironment.getApplication().getSharedPreferences("hs_shared", Context.MODE_PRIVATE).edit()
                .putString("hs_appID", "game_platform").putString("hs_domainName", "support.localhost")
                .putString("hs_config", "{\"enableLogging\":false}").commit();

        assertEquals(Arrays.asList("install game_platform support.localhost {\"enableLogging\":false}",
                "push {origin=helpshift}"), pushes("braze", "helpshift"));
    }
}
