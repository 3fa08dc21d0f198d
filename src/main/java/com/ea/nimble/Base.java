package com.ea.nimble;

import com.ea.nimble.tracking.NimbleTrackingSynergyComponent;
import com.ea.nimble.tracking.TrackingEventWrangler;
import com.ea.nimble.tracking.TrackingWrangler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nimble's registry of components by id, in registration order.
 */
public class Base {
    private static final String LOG_TITLE = "Base";
    private static final Map<String, Component> s_components = new LinkedHashMap<>();

    public static void registerComponent(Component component, String componentId) {
        s_components.put(componentId, component);
    }

    public static Component getComponent(String componentId) {
        return s_components.get(componentId);
    }

    /** The components whose ids start with the prefix, in registration order. */
    public static Component[] getComponentList(String componentIdPrefix) {
        List<Component> list = new ArrayList<>();
        for (Map.Entry<String, Component> entry : s_components.entrySet()) {
            if (entry.getKey().startsWith(componentIdPrefix)) {
                list.add(entry.getValue());
            }
        }
        return list.toArray(new Component[0]);
    }

    /**
     * Registers Nimble's components and restores them, once per process. The Google service
     * registers itself through its private initialize(). The trackers come before the tracking
     * wrangler, which collects them when it is restored.
     */
    static void setup() {
        if (!s_components.isEmpty()) {
            return;
        }
        try {
            Method initialize = NimbleAndroidGoogleServiceImpl.class.getDeclaredMethod("initialize");
            initialize.setAccessible(true);
            initialize.invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.Helper.LOGES(LOG_TITLE, "Cannot initialize the Google service: %s", e);
        }
        for (Component component : new Component[] {new NimbleLocalNotificationsImpl(),
                new NimbleTrackingSynergyComponent(), new TrackingEventWrangler(), new TrackingWrangler()}) {
            registerComponent(component, component.getComponentId());
        }
        for (Component component : new ArrayList<>(s_components.values())) {
            component.restore();
        }
    }

    static void resume() {
        for (Component component : new ArrayList<>(s_components.values())) {
            component.resume();
        }
    }
}
