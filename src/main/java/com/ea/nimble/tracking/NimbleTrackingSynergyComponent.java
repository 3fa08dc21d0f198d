package com.ea.nimble.tracking;

import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tracker for the game's telemetry server. Each process is one session with its own id; while
 * enabled, every event is kept with the session's custom data and attributes, ready to post. The
 * game's server is not part of this build: nothing is posted, the records stay in memory.
 */
public class NimbleTrackingSynergyComponent extends Component implements ITracking, LogSource {
    private final String m_sessionId = UUID.randomUUID().toString();
    private final Map<String, String> m_sessionData = new HashMap<>();
    private final Map<String, String> m_attributes = new HashMap<>();
    final List<Map<String, String>> m_pendingEvents = new ArrayList<>();
    private boolean m_enable = true;
    private boolean m_postEnable = true;

    @Override
    public String getComponentId() {
        return "com.ea.nimble.trackingimpl.synergy";
    }

    @Override
    public String getLogSourceTitle() {
        return "SynergyTracking";
    }

    @Override
    public void setEnable(boolean enable) {
        m_enable = enable;
    }

    @Override
    public boolean getEnable() {
        return m_enable;
    }

    @Override
    public void setPostEnable(boolean enable) {
        m_postEnable = enable;
    }

    @Override
    public boolean getPostEnable() {
        return m_postEnable;
    }

    @Override
    public void logEvent(String eventName, Map<String, String> parameters) {
        if (!m_enable) {
            return;
        }
        Map<String, String> record = new HashMap<>(m_attributes);
        record.putAll(m_sessionData);
        if (parameters != null) {
            record.putAll(parameters);
        }
        record.put("sessionId", m_sessionId);
        record.put("eventType", eventName);
        m_pendingEvents.add(record);
        Log.Helper.LOGD(this, "Event kept: %s", record);
    }

    @Override
    public void addCustomSessionData(String name, String data) {
        m_sessionData.put(name, data);
    }

    @Override
    public void removeCustomSessionData(String name) {
        m_sessionData.remove(name);
    }

    @Override
    public void setTrackingAttribute(String name, String data) {
        m_attributes.put(name, data);
    }

    @Override
    public void clearCustomSessionData() {
        m_sessionData.clear();
    }

    @Override
    public String getSessionId() {
        return m_sessionId;
    }
}
