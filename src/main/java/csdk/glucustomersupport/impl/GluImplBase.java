/*
 * Base for customer-support implementations: the constructor resolves the activity, reads the
 * debug flag and the LTV tier bounds from the config map, and subclasses call getMetadata to turn
 * caller metadata and tags into the pair they send on. getMetadata chooses the tag source, and
 * updateTags lowercases the tags, adds a store tag and derives a tier tag from the LTV.
 * updateMetadata then writes identity and location values read from StringStore into the map. The
 * tier field is shared state that each getMetadata call with a numeric LTV overwrites.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.StringStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class GluImplBase implements IGluCustomerSupport {
    protected String mUserID;
    protected String mUserName;
    protected String mUserEmail;
    protected boolean mIsDebug;
    protected Activity mActivity;
    protected IGluCustomerSupportListener mListener;
    protected GluEventHandler mEventHandler;
    protected int tier;
    private String mLogName;
    private List<Object> ltvTiers;

    protected GluImplBase(Callable<Activity> activityGetter, Map<String, Object> config, String logName) {
        // Runs the getter once at construction, so an activity must already exist when a subclass
        // is built.
        this.mActivity = GluUtil.call(activityGetter);
        this.mIsDebug = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.debug.all", false);
        this.mLogName = logName;
        // Default ascending bounds; a config list replaces them, and updateTags needs its elements
        // to be Doubles in ascending order.
        List<Object> defaultLTVTiers = Arrays.<Object>asList(0.01, 50.0, 100.0, 500.0, 2000.0, 10000.0, 25000.0, 50000.0);
        this.ltvTiers = ConfigUtil.getList(config, "csdk.gluCustomerSupport.ltvTiers", defaultLTVTiers);
        this.tier = 0;
    }

    @Override
    public void init(GluEventHandler eventHandler) {
        this.mEventHandler = eventHandler;
        if (eventHandler != null) {
            // The event handler is stored even when null, so destroy's null check still guards it.
            eventHandler.onInit("2.2.0-e4b89bc");
        }
    }

    @Override
    public void destroy() {
        log("m", "destroy");
        if (mEventHandler != null) {
            mEventHandler.onDestroy();
        }
        // StringStore is torn down after the handler is told, so later getMetadata calls read from
        // a destroyed store.
        StringStore.destroy();
    }

    @Override
    public void setListener(IGluCustomerSupportListener listener) {
        this.mListener = listener;
    }

    @Override
    public void close()
    {
        log("m", "close");
    }

    protected void log(Object... plist) {
        GluUtil.log(this.mIsDebug, this.mLogName, plist);
    }

    protected Pair<Map<String, Object>, Set<String>> getMetadata(Map<String, Object> metadata, List<Object> tags) {
        // An explicit tags list wins; "hs-tags" inside the metadata is used only when tags is
        // null.
        List list = tags == null
                ? (metadata == null ? null : toList(metadata.get("hs-tags")))
                : tags;

        // An Integer "ltv" gives null here, so no tier tag is added and tier keeps its previous
        // value.
        Double ltv = metadata == null ? null : toDouble(metadata.get("ltv"));
        Set<String> t = updateTags(list, ltv);
        Map<String, Object> m = updateMetadata(metadata);
        return Pair.create(m, t);
    }

    private Map<String, Object> updateMetadata(Map<String, Object> metadata) {
        // A non-null map is written into directly, so the caller's map gains these keys and loses
        // "hs-tags".
        if (metadata == null) {
            metadata = new HashMap<>();
        }

        metadata.put("analytics_id", StringStore.get(StringStore.Key.ANALYTICS_ID));
        metadata.put("player_id", this.mUserID);
        metadata.put("user_name", this.mUserName);

        metadata.put("country_code", StringStore.get(StringStore.Key.LOCATION_ISO_CODE));
        metadata.put("identity_pin", StringStore.get(StringStore.Key.IDENTITY_PIN));
        metadata.put("under_age_user", StringStore.get(StringStore.Key.UNDER_AGE_USER));
        metadata.put("preexisting_under_age_user", StringStore.get(StringStore.Key.PREEXISTING_UNDER_AGE_USER));

        // Tags travel in the second element of the pair, so they are removed from the metadata
        // copy that is sent.
        metadata.remove("hs-tags");

        if (!metadata.containsKey("ltv")) {
            log("m", "ltv is missing");
        }

        return metadata;
    }

    private Set<String> updateTags(List<Object> tags, Double ltv) {
        Set<String> t = new HashSet<>();
        if (tags != null) {
            for (Object item : tags) {
                // Non-String entries are dropped; strings are lowercased so store names match
                // whatever case the caller used.
                String s = toString(item);
                if (s != null) {
                    t.add(s.toLowerCase());
                }
            }
        }

        // A caller-supplied store tag takes precedence; only when neither store tag is present is
        // the detected store added.
        if (!t.contains("google") && !t.contains("amazon")) {
            t.add(getStore());
        }

        if (ltv != null) {
            // The tier is the index of the first bound greater than the LTV, or the bound count if
            // none is. With the defaults, ltv 75.0 passes 0.01 and 50.0 and stops at 100.0, giving
            // "tier2"; 0.0 gives "tier0"; 60000.0 gives "tier8".
            Double[] tiers = ltvTiers.toArray(new Double[0]);
            int i = 0;
            for (; i < tiers.length; ++i) {
                if (ltv < tiers[i]) {
                    break;
                }
            }
            t.add("tier" + i);
            tier = i;
        }

        return t;
    }

    protected Boolean toBoolean(Object value)
    {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        return null;
    }

    protected String toString(Object value) {
        return value instanceof String
                ? (String) value
                : null;
    }

    protected Integer toInteger(Object value) {
        return value instanceof Integer
                ? (Integer) value
                : null;
    }

    protected Double toDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Long) {
            return new Double((Long) value);
        }

        return null;
    }

    protected List<Object> toList(Object value) {
        return value instanceof List
                ? (List<Object>) value
                : null;
    }

    protected String getStore() {
        // Falls back to "google" when the installer is unknown or null, or when the lookup throws.
        String store = "google";
        PackageManager packageManager = this.mActivity.getPackageManager();
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.mActivity.getPackageName(), 0);
            // API level 30 and above must use getInstallSourceInfo, because
            // getInstallerPackageName is deprecated there.
            String name = Build.VERSION.SDK_INT >= 30
                    ? packageManager.getInstallSourceInfo(applicationInfo.packageName).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(applicationInfo.packageName);
            if ("com.amazon.venezia".equals(name)) {
                store = "amazon";
            }
        } catch(Exception e) {
            log("Exception", e);
        }
        return store;
    }
}
