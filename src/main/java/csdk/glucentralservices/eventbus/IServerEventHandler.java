package csdk.glucentralservices.eventbus;

import java.util.Map;

public interface IServerEventHandler {
    /**
     * token and id are the receiving subscriber's own. An exception is logged by the bus and does
     * not stop delivery to the other subscribers.
     */
    void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> event) throws Exception;
}
