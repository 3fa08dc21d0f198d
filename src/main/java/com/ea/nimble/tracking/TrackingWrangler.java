/*
 * Fans a single tracking interface out to every component registered under the tracking
 * implementation list, so callers deal with one object while each registered tracker receives the
 * same call. restore must run first because it builds the tracker array that the forwarding
 * methods loop over; until then that array is null. The enabled and post-enabled getters report
 * the logical OR across trackers. Events are dropped unless setSessionState has marked a session
 * active.
 */
package com.ea.nimble.tracking;

import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;
import com.ea.nimble.Utility;

import java.util.Map;

public class TrackingWrangler extends Component implements ITracking, LogSource {

	/**
	 * Defaults to false, so logEvent discards every event until setSessionState(true) is called.
	 */
	private boolean m_sessionIsActive = false;
	@Override
	public String getComponentId() {
		return "com.ea.nimble.tracking";
	}
	
	@Override
	public String getLogSourceTitle() {
		return "Tracking";
	}

	private ITracking[] m_trackingComponents;

	@Override
	public void restore() {
		Log.Helper.LOGPUBLICFUNC(this);

		// Each listed component is cast to ITracking below, and one that does not implement it
		// throws ClassCastException. An empty list gives a zero-length array, so every forward
		// does nothing and both getters return false.
		Component[] components = Base.getComponentList("com.ea.nimble.trackingimpl");
		m_trackingComponents = new ITracking[components.length];
		for (int componentIndex = 0; componentIndex < components.length; componentIndex++) {
			m_trackingComponents[componentIndex] = (ITracking) components[componentIndex];
		}
	}

	// pass thru to registered trackers
	@Override
	public void setEnable(boolean enable) {
		Log.Helper.LOGPUBLICFUNC(this);

		Log.Helper.LOGD(this, (enable ? "ENABLE" : "DISABLE") + " tracking");
		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.setEnable(enable);
		}
		
		// After the trackers are enabled, a session-start event goes through the event wrangler
		// component; disabling sends nothing.
		if ( enable ) {
			TrackingEventWrangler events = (TrackingEventWrangler)Base.getComponent("com.ea.nimble.tracking.eventwrangler");
			events.logAndCheckEvent("NIMBLESTANDARD::SESSION_START");
		}
	}

	public void setSessionState(boolean sessionIsActive)
	{
		Log.Helper.LOGPUBLICFUNC(this);
		
		m_sessionIsActive = sessionIsActive;
	}
	
	// return TRUE with any logger up.
	@Override
	public boolean getEnable() {
		Log.Helper.LOGPUBLICFUNC(this);

		boolean fIsEnabled = false;
		for (ITracking trackingComponent : m_trackingComponents) {
			// The OR short-circuits, so once a tracker reports true the later trackers' getEnable
			// is not called. For trackers [false, true, false] the result is true after calling
			// only the first two.
			fIsEnabled = fIsEnabled || trackingComponent.getEnable();
		}
		return fIsEnabled;
	}

	// return TRUE with any logger up.
	@Override
	public boolean getPostEnable() {
		Log.Helper.LOGPUBLICFUNC(this);

		boolean fIsPostEnabled = false;
		for (ITracking trackingComponent : m_trackingComponents) {
			fIsPostEnabled = fIsPostEnabled || trackingComponent.getPostEnable();
		}
		return fIsPostEnabled;
	}

	@Override
	public void setPostEnable(boolean fEnable) {
		Log.Helper.LOGPUBLICFUNC(this);

		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.setPostEnable(fEnable);
		}
	}

	// pass thru to registered trackers
	@Override
	public void logEvent(String sEventName, Map<String, String> dParameters) {
		Log.Helper.LOGPUBLICFUNC(this);
		
		// ignore events if there isn't an active session.
		if( m_sessionIsActive == false ) {
			Log.Helper.LOGD(this, "Ignoring event %s because there is not an active session", sEventName);
			return;
		}

		Log.Helper.LOGD(this, "LogEvent type(%s) parameters(%s)", sEventName, Utility.convertLiteralMapToString(dParameters));
		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.logEvent(sEventName, dParameters);
		}
	}

	@Override
	public void addCustomSessionData(String sAttribName, String sAttribData) {
		Log.Helper.LOGPUBLICFUNC(this);

		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.addCustomSessionData(sAttribName, sAttribData);
		}
	}

	@Override
	public void removeCustomSessionData(String sAttribName) {
		Log.Helper.LOGPUBLICFUNC(this);

		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.removeCustomSessionData(sAttribName);
		}
	}

	@Override
	public void setTrackingAttribute(String attrName, String attrData) {
		Log.Helper.LOGPUBLICFUNC(this);

		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.setTrackingAttribute(attrName, attrData);
		}
	}

	@Override
	public void clearCustomSessionData() {
		Log.Helper.LOGPUBLICFUNC(this);

		for (ITracking trackingComponent : m_trackingComponents) {
			trackingComponent.clearCustomSessionData();
		}
	}

	@Override
	public String getSessionId() {
		Log.Helper.LOGPUBLICFUNC(this);
		// Only the synergy component is asked. A null component, or a session id that fails
		// validString, falls through to the empty string.
		NimbleTrackingSynergyComponent synergy = (NimbleTrackingSynergyComponent)Base.getComponent("com.ea.nimble.trackingimpl.synergy");
		if( synergy != null ) {
			String sessionId = synergy.getSessionId();
			if( Utility.validString(sessionId) )
				return sessionId;
		}
		
		return "";
	}

	// / STATIC
	static TrackingWrangler getComponent() {
		return (TrackingWrangler) Tracking.getComponent();
	}
}
