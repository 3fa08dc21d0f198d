/*
 * Tests customer support as created from Unity: UnityCustomerSupportFactory takes a game object
 * name, a config and a runtime config, and UnityMarshallingUtil passes JSON strings to the support
 * object. Answers for the game object are read from the UnityPlayer log tag, and the support SDK's
 * calls are read from its own tag.
 */
package csdk.glucustomersupport.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import csdk.glucustomersupport.IGluCustomerSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** From Unity: the host creates customer support with its game object and calls it through UnityMarshallingUtil. */
@RunWith(RobolectricTestRunner.class)
public class UnityCustomerSupportTest {
    /**
     * With the event bus disabled, the config is used after a plain idle, without waiting out the
     * 5 s timeout.
     */
    static final String CONFIG = "{\"csdk\":{\"gluCustomerSupport\":{\"helpshift\":{\"appID\":\"game_platform\","
            + "\"domainName\":\"support.localhost\"},\"disabled\":{\"eventBus\":true}}}}";

    private static String last(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles the main looper and then returns the newest message for the tag. It throws if
        // nothing was logged under that tag.
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void theGameObjectGetsTheUnreadCountAndFieldsReachTheScreens() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        IGluCustomerSupport support = new UnityCustomerSupportFactory().createCustomerSupport("CustomerSupport", CONFIG, "");

        UnityMarshallingUtil.queryNotificationCount(support);
        // The answer reaches the game object as "object.method payload", with the count as JSON.
        assertEquals("CustomerSupport.AndroidCustomerSupportOnQueryNotificationCount {\"count\":0}", last("UnityPlayer"));

        // The "n:12" value of level is split into type n and value 12, while note does not appear.
        // The single VIP tag comes out together with tier3.
        UnityMarshallingUtil.setMetadata(support, "{\"ltv\":100.0}", "[\"VIP\"]", "{\"level\":\"n:12\",\"note\":\"12\"}");
        // The string "true" still turns fullPrivacy on as a boolean.
        UnityMarshallingUtil.showSingleFAQ(support, "42", "{\"fullPrivacy\":\"true\"}");
        String shown = last("Helpshift");
        assertTrue(shown, shown.startsWith("show FAQ 42 {") && shown.contains("\"customIssueFields\":{\"level\":{")
                && shown.contains("\"type\":\"n\"") && shown.contains("\"value\":\"12\"") && !shown.contains("note")
                && shown.contains("\"tier3\"") && shown.contains("\"fullPrivacy\":true"));
    }

    @Test
    public void withoutACurrentActivityCreationFails() {
        UnityPlayer.currentActivity = null;
        // Creation fails with an Error, not an exception, when UnityPlayer has no current
        // activity.
        Error error = assertThrows(Error.class,
                () -> new UnityCustomerSupportFactory().createCustomerSupport("CustomerSupport", CONFIG, null));
        assertEquals("Current activity is null.", error.getMessage());
    }
}
