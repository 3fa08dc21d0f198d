package com.ea.nimble.tracking;

import java.util.Map;

/** A tracker: session data, attributes and events, and whether it logs and posts them. */
public interface ITracking {
    void setEnable(boolean enable);

    boolean getEnable();

    void setPostEnable(boolean enable);

    boolean getPostEnable();

    void logEvent(String eventName, Map<String, String> parameters);

    void addCustomSessionData(String name, String data);

    void removeCustomSessionData(String name);

    void setTrackingAttribute(String name, String data);

    void clearCustomSessionData();

    String getSessionId();
}
