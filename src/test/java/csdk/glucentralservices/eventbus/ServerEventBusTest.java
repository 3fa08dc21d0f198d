/*
 * Exercises the shared bus with subscribers whose handlers append one line per delivery to heard.
 * Each line names the subscriber, the event's channel and action, and the sender the bus reports.
 * A subscription's token serves both as the sender of events published with it and as the parent
 * of subscriptions made under it. The global token shows as sender @eb. The tests cover delivery
 * by channel, delivery that goes on past a throwing handler, and unsubscribing a parent, which
 * ends its children too.
 */
package csdk.glucentralservices.eventbus;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bus that the plug-ins share. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventBusTest {
    private final IServerEventBus bus = ServerEventBus.getShared();
    private final List<String> heard = new ArrayList<>();

    /**
     * Returns the new subscription's token. The handler throws on action "fail", so a test can see
     * whether delivery goes on past a failing subscriber.
     */
    private Object subscribe(Object parent, String id, String channel) {
        return bus.subscribe(parent, id, Collections.singletonList(channel), (eventBus, token, ownId, event) -> {
            heard.add(ownId + " " + event.get("channel") + " " + event.get("action") + " from " + event.get("sender"));
            if ("fail".equals(event.get("action"))) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * The map is unmodifiable and carries no sender, so the sender that handlers print is supplied
     * by the bus, not written into this map.
     */
    private static Map<String, Object> event(String channel, String action) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        return Collections.unmodifiableMap(event);
    }

    @Test
    public void deliversAnEventToTheSubscribersOfItsChannelWithItsSender() {
        Object ads = subscribe(bus.globalToken(), "@csdk.gluAds", "#csdk.gluAds");
        Object tracking = subscribe(bus.globalToken(), "@csdk.gluAppTracking", "#csdk.gluAds.evt");
        assertNotSame(ads, tracking);

        // Only @csdk.gluAppTracking listens on #csdk.gluAds.evt, and the sender is the id of the
        // token used to publish.
        bus.publish(ads, event("#csdk.gluAds.evt", "advertisementLoaded"));
        bus.publish(bus.globalToken(), event("#csdk.gluAds", "setUserID"));

        assertEquals(Arrays.asList("@csdk.gluAppTracking #csdk.gluAds.evt advertisementLoaded from @csdk.gluAds",
                "@csdk.gluAds #csdk.gluAds setUserID from @eb"), heard);
    }

    @Test
    public void survivesAFailingHandlerAndEndsOwnedSubscriptions() {
        subscribe(bus.globalToken(), "@first", "#c");
        Object parent = subscribe(bus.globalToken(), "@parent", "#p");
        Object child = subscribe(parent, "@child", "#c");

        // Both #c subscribers hear it, in subscription order, and @first's exception does not keep
        // it from @child.
        bus.publish(parent, event("#c", "fail"));
        // The child gets #me unsubscribed first, then the parent itself.
        bus.unsubscribe(parent);
        // Publishing with the ended child token reaches no one, not even @first, which still
        // listens on #c.
        bus.publish(child, event("#c", "afterUnsubscribe"));
        // Only @first hears this; @child's subscription ended with its parent's.
        bus.publish(bus.globalToken(), event("#c", "last"));

        assertEquals(Arrays.asList("@first #c fail from @parent", "@child #c fail from @parent",
                "@child #me unsubscribed from @eb", "@parent #me unsubscribed from @eb", "@first #c last from @eb"), heard);
    }
}
