package csdk.glucustomersupport;

import csdk.glucustomersupport.eventbus.GluEventHandler;

import java.util.List;
import java.util.Map;

/**
 * The customer-support plug-in as the engine and Unity call it. Show types and option keys are the
 * "GCC_SHOW_*" names, login keys the "GCC_LOGIN_INFO_*" names.
 */
public interface IGluCustomerSupport {
    void init(GluEventHandler eventHandler);

    void login(Map<String, Object> info);

    void logout();

    void queryNotificationCount();

    void show(String type, Map<String, Object> options);

    void close();

    void setMetadata(Map<String, Object> metadata, List<Object> tags, Map<String, Object> fields);

    void setLanguageCode(String languageCode);

    void destroy();

    void setListener(IGluCustomerSupportListener listener);

    void setPushToken(String pushToken);

    void setConsentFlags(Map<String, ?> consentFlags);
}
