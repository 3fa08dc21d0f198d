package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

/**
 * The in-process bus the plug-ins share. An event is a map with the keys channel, action, sender
 * and data; it reaches every subscriber of its channel.
 */
public interface IServerEventBus {
    /**
     * Subscribes a handler, owned by the subscriber that parentToken names, to the channels.
     * Returns the new subscriber's own token, which it publishes and unsubscribes with.
     */
    Object subscribe(Object parentToken, String id, Collection<String> channels, IServerEventHandler handler);

    /**
     * Removes the subscriber and every subscriber it owns; each handler hears "unsubscribed" on
     * "#me".
     */
    void unsubscribe(Object token);

    void publish(Object token, Map<String, Object> event);

    /**
     * The token of the bus itself, the parent of top-level subscribers.
     */
    Object globalToken();
}
