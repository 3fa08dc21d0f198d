/*
 * Static entry points that turn JSON strings into the maps and lists IGluCustomerSupport takes.
 * The show variants map onto three show types; single-FAQ and FAQ-section requests reuse the FAQ
 * type and add an option key naming the target. setMetadata also reshapes each custom field from a
 * "type:value" string into a small map with "type" and "value" entries.
 */
package csdk.glucustomersupport.unity;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.Map;

public class UnityMarshallingUtil {
    public static void login(IGluCustomerSupport customerSupport, String info) {
        customerSupport.login(JsonUtil.toMap(info));
    }

    public static void logout(IGluCustomerSupport customerSupport) {
        customerSupport.logout();
    }

    public static void queryNotificationCount(IGluCustomerSupport customerSupport) {
        customerSupport.queryNotificationCount();
    }

    public static void showDefault(IGluCustomerSupport customerSupport, String options) {
        customerSupport.show("GCC_SHOW_TYPE_DEFAULT", JsonUtil.toMap(options));
    }

    public static void showFAQs(IGluCustomerSupport customerSupport, String options) {
        customerSupport.show("GCC_SHOW_TYPE_FAQ", JsonUtil.toMap(options));
    }

    public static void showSingleFAQ(IGluCustomerSupport customerSupport, String faqID, String options) {
        Map<String, Object> params = JsonUtil.toMap(options);
        // The ID is written into the map parsed from options, overriding any entry already under
        // this key.
        params.put("GCC_SHOW_OPTION_FAQ_ID", faqID);
        customerSupport.show("GCC_SHOW_TYPE_FAQ", params);
    }

    public static void showFAQSection(IGluCustomerSupport customerSupport, String sectionID, String options) {
        Map<String, Object> params = JsonUtil.toMap(options);
        params.put("GCC_SHOW_OPTION_FAQ_SECTION", sectionID);
        customerSupport.show("GCC_SHOW_TYPE_FAQ", params);
    }

    public static void showConversation(IGluCustomerSupport customerSupport, String options) {
        customerSupport.show("GCC_SHOW_TYPE_CHAT", JsonUtil.toMap(options));
    }

    public static void close(IGluCustomerSupport customerSupport) {
        customerSupport.close();
    }

    public static void setMetadata(IGluCustomerSupport customerSupport, String metadata, String tags, String fields) {
        Map<String, Object> intermediateFields = JsonUtil.toMap(fields);
        Map<String, Object> processedFields = GluUtil.createMap();
        // Each field value has the form "type:value"
        for (Map.Entry<String, Object> entry : intermediateFields.entrySet()) {
            Map<String, Object> inner = GluUtil.createMap();
            // Each field value must be a String. With a limit of 2, only the first colon splits,
            // so "n:5:6" becomes type "n" and value "5:6".
            String[] theSplit = ((String) entry.getValue()).split(":", 2);
            // A value without a colon yields one part, and that field is dropped without error.
            if (2 != theSplit.length) {
                continue;
            }

            String type = theSplit[0];
            String value = theSplit[1];
            inner.put("type", type);
            inner.put("value", value);
            processedFields.put(entry.getKey(), inner);
        }

        // Metadata and tags are parsed separately; if tags are given, GluImplBase ignores any
        // "hs-tags" in the metadata.
        customerSupport.setMetadata(JsonUtil.toMap(metadata), JsonUtil.toList(tags), processedFields);
    }

    public static void setLanguageCode(IGluCustomerSupport customerSupport, String languageCode) {
        customerSupport.setLanguageCode(languageCode);
    }

    public static void logUserAction(IGluCustomerSupport customerSupport, String action) {
    }

    public static void clearUserActions(IGluCustomerSupport customerSupport) {
    }
}
