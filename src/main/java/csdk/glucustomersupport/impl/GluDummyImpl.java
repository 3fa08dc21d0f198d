/*
 * No-op implementation of IGluCustomerSupport: every method body is empty, so calls succeed
 * without side effects, state or output.
 */
package csdk.glucustomersupport.impl;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;

import java.util.List;
import java.util.Map;

public class GluDummyImpl implements IGluCustomerSupport {

    /**
     * The handler is ignored, so this implementation never publishes initialized, analytics or
     * destroyed events.
     */
    @Override
    public void init(GluEventHandler eventHandler) {
        // Do nothing
    }

    @Override
    public void queryNotificationCount() {
        // Do nothing
    }

    @Override
    public void show(String showId, Map<String, Object> config) {
        // Do nothing
    }

    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public void login(Map<String, Object> config) {
        // Do nothing
    }

    @Override
    public void logout() {
        // Do nothing
    }

    @Override
    public void setMetadata(Map<String, Object> metadata, List<Object> tags, Map<String, Object> config) {
        // Do nothing
    }

    @Override
    public void setLanguageCode(String languageCode) {
        // Do nothing
    }

    @Override
    public void destroy() {
        // Do nothing
    }

    /**
     * The listener is not stored, so no callbacks are ever delivered to it.
     */
    @Override
    public void setListener(IGluCustomerSupportListener listener) {
        // Do nothing
    }

    @Override
    public void setPushToken(String token) {
        // Do nothing
    }

    /**
     * Consent flags forwarded from updateGDPRConsentStatus are dropped here.
     */
    @Override
    public void setConsentFlags(Map<String, ?> flags) {
        // Do nothing
    }
}
