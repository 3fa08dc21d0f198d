/*
 * Wraps the Helpshift SDK behind the GluImplBase interface. The constructor reads settings from
 * config, installs the SDK with a map built from runtimeConfig, and caches those install arguments
 * in shared preferences so the static internal_Install can reinstall later without an instance. It
 * also registers a listener that turns SDK events into notification-count callbacks and
 * "C_"-prefixed analytics events. Login, logout, language, push token and consent calls forward to
 * the SDK. setMetadata stores the base options in mConfig, which convertOptions clones for every
 * screen it opens. Consent flags and a country list decide whether full privacy is forced on those
 * screens.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.core.HSContext;

import csdk.glucustomersupport.NotificationCountEvent;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;
import csdk.glucustomersupport.util.StringStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class GluHelpshift extends GluImplBase {

    /**
     * Base options for every screen opened; setMetadata replaces it wholesale and convertOptions
     * clones it, so per-call options never write back into it.
     */
    HashMap<String, Object> mConfig = new HashMap<String, Object>();
    /**
     * Created only when manual lifecycle tracking is enabled, which is why destroy checks it for
     * null.
     */
    private GluHelpShiftActivityLifecycleCallbacks mActivityLifeCycleCallbacks;

    /**
     * Only "chat" and "faq" map to a screen for GCC_SHOW_TYPE_DEFAULT; any other value is just
     * logged.
     */
    private String mDefaultShowType;
    /**
     * Latest issue publish id taken from "conversationStatus" events and attached to analytics
     * events unless it is empty or "NOT_AVAILABLE".
     */
    private String mPublishID;

    /**
     * Passed straight to requestUnreadMessageCount; defaults to true when the config key is
     * absent.
     */
    private boolean mFetchNotificationCountFromServer;

    /**
     * Held here because setPushToken does not register the token; setConsentFlags registers it
     * once the user is known not to be under age.
     */
    private String pushTokenCopy;
    /**
     * setMetadata copies this flag and mCcpaApplies into metadata at the moment it runs, so it
     * must follow setConsentFlags for the metadata to carry current values.
     */
    private boolean mGdprApplies;
    private boolean mCcpaApplies;
    /**
     * When true, convertOptions forces full privacy and setConsentFlags skips push token
     * registration.
     */
    private boolean mUnderAge;

    /**
     * Inverted from the "disabled" config key, so analytics are sent unless that key is true.
     */
    private boolean sendAnalyticsEvents;

    /**
     * Matched case-insensitively against the device location in convertOptions; when the config
     * key is missing, the list holds only "RU".
     */
    List<Object> countriesThatRequireFullPrivacy;

    public GluHelpshift(Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig) {
        super(activityGetter, config, "HELPSHIFT");

        mDefaultShowType = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.defaultShowType", "chat");
        final String apiKey = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.apiKey", null);
        final String domainName = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.domainName", null);
        final String appID = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.appID", null);
        final Boolean enableManualLifecycleTracking = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.helpshift.enableManualLifecycleTracking", false);

        mFetchNotificationCountFromServer = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.helpshift.fetchNotificationCountFromServer", true);
        mGdprApplies = false;
        mCcpaApplies = false;
        mUnderAge = false;

        sendAnalyticsEvents = !ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.disabled.sendAnalyticsEvents", false);

        List<Object> defCountryList = new ArrayList<Object>();
        defCountryList.add("RU");
        this.countriesThatRequireFullPrivacy = ConfigUtil.getList(config, "csdk.gluCustomerSupport.helpshift.countriesThatRequireFullPrivacy",
                defCountryList);

        // Install failures are only logged, so construction continues and the listener is still
        // set. The preference cache is written only after install returns normally.
        try {
            Map<String, Object> configMap = this.getInstallConfig(runtimeConfig, enableManualLifecycleTracking);

            Helpshift.install(mActivity.getApplication(), appID, domainName, configMap);

            String language = ConfigUtil.getString(runtimeConfig, "language", null);
            // Only a two-letter code is applied at install time: "en" sets the language, while
            // "en-US" (five characters) is ignored.
            if (language != null && language.length() == 2) {
                Helpshift.setLanguage(language);
            }

            internal_cacheConfig(appID, domainName, configMap);
        } catch (Exception ex) {
            log("Exception", ex.toString());
        }

        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
            @Override
            public void onEventOccurred(String eventName, Map<String, Object> dataMap) {
                switch (eventName) {
                    case "receivedUnreadMessageCount":
                        log("m", "HelpshiftX message count event.");
                        // The unread count arrives here asynchronously after
                        // queryNotificationCount and is forwarded to mListener with no second
                        // value.
                        int count = (int) dataMap.get("count");
                        NotificationCountEvent event = new NotificationCountEvent(count, null);
                        mListener.onQueryNotificationCount(event);
                        break;
                    case "widgetToggle":
                        log(dataMap.get("visible"));
                        break;
                    case "conversationStart":
                        log(dataMap.get("message"));
                        sendAnalyticsEvent("CONVERSATION_START", null);
                        break;
                    case "messageAdd":
                        log(dataMap.get("body"));
                        if (dataMap.get("type").equals("attachment")) {
                            log("m", "user sent an attachment");
                        }
                        sendAnalyticsEvent("MESSAGE_ADD", null);
                        break;
                    case "csatSubmit":
                        log(dataMap.get("rating"));
                        log(dataMap.get("additionalFeedback"));

                        // Only the rating is forwarded to analytics; the additional feedback is
                        // logged but not sent.
                        Map<String, Object> input = GluUtil.createMap();
                        input.put("rating", dataMap.get("rating"));
                        sendAnalyticsEvent("CSAT_SUBMIT",input);
                        break;
                    case "conversationEnd":
                        sendAnalyticsEvent("CONVERSATION_ENDED", null);
                        break;
                    case "conversationRejected":
                        log("m", "Conversation rejected.");
                        sendAnalyticsEvent("CONVERSATION_REJECTED", null);
                        break;
                    case "conversationResolved":
                        log("m", "Conversation resolved.");
                        sendAnalyticsEvent("CONVERSATION_RESOLVED", null);
                        break;
                    case "conversationReopened":
                        log("m", "Conversation reopened.");
                        sendAnalyticsEvent("CONVERSATION_REOPENED", null);
                        break;
                    case "helpshiftSessionStarted":
                        log("m", "HelpshiftX session started.");
                        sendAnalyticsEvent("SESSION_STARTED", null);
                        break;
                    case "helpshiftSessionEnded":
                        log("m", "HelpshiftX session ended.");
                        sendAnalyticsEvent("SESSION_ENDED", null);
                        break;
                    case "conversationStatus":
                        log(dataMap.get("latestIssuePublishId"));
                        // Stored for sendAnalyticsEvent, so events raised after this one carry the
                        // new publish id.
                        mPublishID = (String)dataMap.get("latestIssuePublishId");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason helpshiftAuthenticationFailureReason) {

            }
        });

        // Reports foreground once right away, then relies on the callbacks' resumed and paused
        // events to toggle SDK state.
        if (enableManualLifecycleTracking) {
            Helpshift.onAppForeground();

            this.mActivityLifeCycleCallbacks = new GluHelpShiftActivityLifecycleCallbacks(this.mActivity, new IAction2<String, Activity>() {
                @Override
                public void apply(String event, Activity activity) {
                    log("ACTIVITY", "event", event, "activity", activity);
                    if ("onApplicationResumed".equals(event)) {
                        Helpshift.onAppForeground();
                    } else if ("onApplicationPaused".equals(event)) {
                        Helpshift.onAppBackground();
                    }
                }
            });
        }
    }

    /**
     * Prefixes the name with "C_" and adds "tier", plus "publishID" when one is known. For
     * example, "MESSAGE_ADD" goes out as "C_MESSAGE_ADD" with {tier, publishID}. A non-null map
     * passed in is modified in place.
     */
    public void sendAnalyticsEvent(String eventName, Map<String, Object> dictionary) {

        if (!this.sendAnalyticsEvents)
            return;

        if (dictionary == null)
            dictionary = new HashMap<String,Object>();

        eventName = "C_" + eventName;
        if (mPublishID != null && mPublishID.length() > 0 && !mPublishID.equals("NOT_AVAILABLE"))
            dictionary.put("publishID", mPublishID);

        dictionary.put("tier", tier);
        mEventHandler.sendAnalyticsEvent(eventName, dictionary);
    }

    /**
     * Saves the exact install arguments, with the config map as JSON, under "hs_shared" so
     * internal_Install can repeat the install from an Application alone.
     */
    private void internal_cacheConfig(String appID, String domainName, Map<String, Object> configMap) {
        SharedPreferences prefs = mActivity.getApplication().getSharedPreferences("hs_shared", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("hs_appID", appID);
        edit.putString("hs_domainName", domainName);
        edit.putString("hs_config", JsonUtil.toJson(configMap));
        edit.apply();
    }

    /**
     * Reinstalls the SDK from cached preferences when no instance has run the constructor. It does
     * nothing for a null application or when the SDK reports it is already installed.
     */
    public static void internal_Install(Application application) {
        if (application == null)
            return;

        if (HSContext.verifyInstall()) {
            return;
        }

        SharedPreferences prefs = application.getSharedPreferences("hs_shared", 0);

        String appID = prefs.getString("hs_appID", "");
        String domainName = prefs.getString("hs_domainName", "");
        String configJson = prefs.getString("hs_config", "");

        // All three cached values must be non-empty; a first run with no cache therefore skips
        // install. Install exceptions are swallowed.
        if (appID.length() > 0 && domainName.length() > 0 && configJson.length() > 0) {
            Map<String, Object> config = JsonUtil.toMap(configJson);
            try {
                Helpshift.install(application, appID, domainName, config);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void login(Map<String, Object> info) {
        String userID = toString(info.get("GCC_LOGIN_INFO_USERID"));
        String name = toString(info.get("GCC_LOGIN_INFO_NAME"));
        String email = toString(info.get("GCC_LOGIN_INFO_EMAIL"));

        GluUtil.require(!TextUtils.isEmpty(userID), "userID can't be null or empty.");

        userID = userID.trim();

        if (userID.length() > 750) {
            userID = userID.substring(0, 750);
            log("m", "userID is too long, truncated to 750 chars");
        }

        mUserID = userID;

        if (name != null) {
            name = name.trim();
            if (name.length() > 255) {
                name = name.substring(0,255);
                log("m", "userName is too long, truncated to 255 chars");
            }
        }

        if (email != null) {
            email = email.trim();
        }

        mUserName = name;
        mUserEmail = email;

        Map<String, String> userData = new HashMap<String, String>();

        // Each value is sent only when non-empty, and Helpshift.login is skipped entirely when
        // none remain.
        if (mUserID != null && !TextUtils.isEmpty(mUserID))
            userData.put("userId", mUserID);

        if (mUserEmail != null && !TextUtils.isEmpty(mUserEmail))
            userData.put("userEmail", mUserEmail);

        if (mUserName != null && !TextUtils.isEmpty(mUserName))
            userData.put("userName", mUserName);

        if (userData.size() > 0)
            Helpshift.login(userData);
        else
            log("m", "HelpShift login called with no data, ignoring.");
    }

    @Override
    public void logout() {
        Helpshift.logout();
    }

    @Override
    public void destroy() {
        // The listener is cleared first so SDK events can no longer reach mListener or analytics
        // during and after teardown.
        Helpshift.setHelpshiftEventsListener(null);
        super.destroy();
        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
    }

    @Override
    public void queryNotificationCount() {
        // Returns nothing directly; the count is delivered later through the
        // "receivedUnreadMessageCount" event.
        log("m", "queryNotificationCount");
        Helpshift.requestUnreadMessageCount(mFetchNotificationCountFromServer);
    }

    @Override
    public void show(String type, Map<String, Object> options) {
        switch (type) {
            case "GCC_SHOW_TYPE_DEFAULT":
                if (mDefaultShowType.equals("chat")) {
                    show("GCC_SHOW_TYPE_CHAT", options);
                } else if (mDefaultShowType.equals("faq")) {
                    show("GCC_SHOW_TYPE_FAQ", options);
                } else {
                    log("Unsupported default type", mDefaultShowType);
                }
                break;
            case "GCC_SHOW_TYPE_FAQ":
                if (options.containsKey("GCC_SHOW_OPTION_FAQ_ID")) {
                    showSingleFAQ(toString(options.get("GCC_SHOW_OPTION_FAQ_ID")), options);
                } else if (options.containsKey("GCC_SHOW_OPTION_FAQ_SECTION")) {
                    showFAQSection(toString(options.get("GCC_SHOW_OPTION_FAQ_SECTION")), options);
                } else {
                    showFAQs(options);
                }
                break;
            case "GCC_SHOW_TYPE_CHAT":
                showConversation(options);
                break;
            default:
                log("Unsupported type", type);
                break;
        }
    }

    @Override
    public void setMetadata(Map<String, Object> metadata, List<Object> tags, Map<String, Object> fields) {
        log("setMetadata", metadata, "tags", tags);
        Pair<Map<String, Object>, Set<String>> p = getMetadata(metadata, tags);
        Map<String, Object> metaDataInternal = p.first;
        metaDataInternal.put("gdpr_applies", (mGdprApplies) ? "true" : "false");
        metaDataInternal.put("ccpa_applies", (mCcpaApplies) ? "true" : "false");

        mConfig = new HashMap<String, Object>();
        mConfig.put("customMetadata", metaDataInternal);
        mConfig.put("tags", p.second.toArray());
        if (fields != null && fields.size() > 0) {
            mConfig.put("customIssueFields", fields);
        }
    }

    @Override
    public void setLanguageCode(String languageCode) {
        log("m", "setLanguageCode", "code", languageCode);
        Helpshift.setLanguage(languageCode);
    }

    @Override
    public void setPushToken(String pushToken) {
        this.pushTokenCopy = pushToken;
        log("m", "setPushToken");
    }

    @Override
    public void setConsentFlags(Map<String, ?> consentFlags) {
        // Missing keys count as false, so a map without "underAgeUser" allows the stored push
        // token to be registered.
        mGdprApplies = ConfigUtil.getBoolean(consentFlags, "gdprApplies", false);
        mCcpaApplies = ConfigUtil.getBoolean(consentFlags, "ccpaApplies", false);
        mUnderAge = ConfigUtil.getBoolean(consentFlags, "underAgeUser", false);
        // The push token is only registered for users who are not under age
        if (!mUnderAge && pushTokenCopy != null) {
            log("m", "setConsentFlags");
            Helpshift.registerPushToken(pushTokenCopy);
        }
    }

    /**
     * This helper and the three below all pass their options through convertOptions, so each
     * screen gets mConfig plus the privacy rules.
     */
    private void showFAQs(Map<String, Object> options) {
        log("m", "showFAQs");
        Helpshift.showFAQs(mActivity, convertOptions(options));
    }

    private void showSingleFAQ(String faqID, Map<String, Object> options) {
        log("m", "showSingleFAQ", "faq", faqID);
        Helpshift.showSingleFAQ(mActivity, faqID, convertOptions(options));
    }

    private void showFAQSection(String sectionID, Map<String, Object> options) {
        log("m", "showFAQSection", "section", sectionID);
        Helpshift.showFAQSection(mActivity, sectionID, convertOptions(options));
    }

    private void showConversation(Map<String, Object> options) {
        log("m", "showConversation");
        Helpshift.showConversation(mActivity, convertOptions(options));
    }

    /**
     * Leaves a breadcrumb in the SDK with the given action text; clearUserActions below removes
     * all breadcrumbs.
     */
    private void logUserAction(String action) {
        log("logUserAction", action);
        Helpshift.leaveBreadCrumb(action);
    }

    private void clearUserActions() {
        log("m", "clearUserActions");
        Helpshift.clearBreadCrumbs();
    }

    /**
     * Translates runtime config keys into SDK install keys, renaming some along the way. For
     * example, "largeNotificationIcon" becomes "notificationLargeIcon" and "notificationSound"
     * becomes "notificationSoundId". Unknown keys are dropped.
     */
    private Map<String, Object> getInstallConfig(Map<String, Object> runtimeConfig, final boolean enableManualLifecycleTracking) {

        Map<String, Object> configurations = new HashMap<String, Object>();
        if (runtimeConfig != null) {
            for (Map.Entry<String, Object> item : runtimeConfig.entrySet()) {
                Object value = item.getValue();
                // Both conversions are computed for every entry, though each case uses at most one
                // of them.
                Boolean b = toBoolean(value);
                Integer i = toInteger(value);

                switch (item.getKey()) {
                    case "enableLogging":
                        // A value that does not convert to a boolean enables logging instead of
                        // disabling it.
                        configurations.put("enableLogging", (b == null) ? true : b);
                        break;
                    case "enableInAppNotification":
                        configurations.put("enableInAppNotification", (b == null) ? true : b);
                        break;
                    case "notificationSound":
                        // Resource names are resolved to ids in the app package; Android's
                        // getIdentifier returns 0 when no such resource exists.
                        int v = mActivity.getResources().getIdentifier(toString(value), "raw", mActivity.getPackageName());
                        configurations.put("notificationSoundId", v);
                        break;
                    case "notificationIcon":
                        int id = mActivity.getResources().getIdentifier(toString(value), "drawable", mActivity.getPackageName());
                        configurations.put("notificationIcon", id);
                        break;
                    case "largeNotificationIcon":
                        int id2 = mActivity.getResources().getIdentifier(toString(value), "drawable", mActivity.getPackageName());
                        configurations.put("notificationLargeIcon", id2);
                        break;
                    case "screenOrientation":
                        // A value that does not convert to an integer yields orientation 0.
                        configurations.put("screenOrientation", i == null ? 0 : i);
                        break;
                    case "supportNotificationChannelId":
                        configurations.put("notificationChannelId", value);
                        break;
                }
            }
        }
        // The debug flag fills in logging only when runtimeConfig exists but lacks the key; with a
        // null runtimeConfig no logging entry is set.
        if (runtimeConfig != null && !runtimeConfig.containsKey("enableLogging")) {
            configurations.put("enableLogging", mIsDebug);
        }
        if (enableManualLifecycleTracking) {
            configurations.put("manualLifecycleTracking", true);
        }
        return configurations;
    }

    /**
     * Builds per-call SDK options by starting from a copy of mConfig and applying the caller's
     * privacy options. Full privacy is then forced for under-age users or matching countries.
     */
    private Map<String, Object> convertOptions(Map<String, Object> options) {
        HashMap<String, Object> output = (HashMap<String, Object>) mConfig.clone();
        if (options != null) {
            for (Map.Entry<String, Object> item : options.entrySet()) {
                Object value = item.getValue();
                Boolean b = toBoolean(value);

                switch (item.getKey()) {
                    case "enableFullPrivacy":
                    case "fullPrivacy":
                        // Either key name sets fullPrivacy, which is true only when the value
                        // converts to true. If both keys appear, the one iterated last wins.
                        output.put("fullPrivacy", (b != null && b == true));
                        break;
                    default:
                        log("Option is not supported:", item.getKey());
                        break;
                }
            }
        }


        boolean countryRequiresFullPrivacy = false;

        // Any failure while reading or matching the location leaves the country flag false, so
        // only the under-age rule can force privacy.
        try {
            String countryCode = StringStore.get(StringStore.Key.LOCATION_ISO_CODE).toLowerCase();

            if (countryCode != null) {
                for(int ndx = 0; ndx < this.countriesThatRequireFullPrivacy.size(); ndx++) {
                    String countryThatRequiresPrivacy = (String)this.countriesThatRequireFullPrivacy.get(ndx);
                    // The match ignores case, so a location of "ru" matches the default "RU"
                    // entry.
                    if (countryThatRequiresPrivacy.compareToIgnoreCase(countryCode) == 0) {
                        countryRequiresFullPrivacy = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) { }


        // This rule can only switch privacy on: a caller's fullPrivacy false is overridden to true
        // for under-age users or listed countries.
        if (mUnderAge || countryRequiresFullPrivacy) {
            output.put("fullPrivacy", true);
        }

        return output;
    }
}
