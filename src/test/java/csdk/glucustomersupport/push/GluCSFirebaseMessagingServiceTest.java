package csdk.glucustomersupport.push;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** H3: Android starts the push service for a message; Helpshift's pushes go to Helpshift, once it is installed. */
@RunWith(RobolectricTestRunner.class)
public class GluCSFirebaseMessagingServiceTest {

    private static List<String> pushes(String... origins) {
        GluCSFirebaseMessagingService service = Robolectric.buildService(GluCSFirebaseMessagingService.class).create().get();
        for (String origin : origins) {
            service.onMessageReceived(new RemoteMessage.Builder("game@localhost").addData("origin", origin).build());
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
        // Firebase hands a push to the service that its action resolves to.
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(GluCSFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(push, 0).serviceInfo.name);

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
