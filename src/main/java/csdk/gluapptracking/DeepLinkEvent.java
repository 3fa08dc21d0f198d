/*
 * Immutable deep-link payload that can be written either into an open JSON object or into a new
 * map, both using the keys deepLink, passThrough and isDeferred.
 */
package csdk.gluapptracking;

import csdk.gluapptracking.util.ISerializableJsonObject;
import csdk.gluapptracking.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class DeepLinkEvent implements ISerializableJsonObject {
    public final String deepLink; //Deep Link URL
    public final String passThrough; //Pass through parameter
    public final boolean isDeferred; //TRUE if the event is deferred, otherwise FALSE

    public DeepLinkEvent(final String deepLink, final String passThrough, final boolean isDeferred) {
        this.deepLink = deepLink;
        this.passThrough = passThrough;
        this.isDeferred = isDeferred;
    }

    /**
     * Adds fields to an object the caller has already opened on the stringer; it neither opens nor
     * closes one.
     */
    @Override
    public void write(final JSONStringer json) throws JSONException {
        JsonUtil.optKeyValue(json, "deepLink", deepLink);
        JsonUtil.optKeyValue(json, "passThrough", passThrough);
        JsonUtil.optKeyValue(json, "isDeferred", isDeferred);
    }

    /**
     * isDeferred is stored boxed as a Boolean.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> ret = new HashMap<>();
        ret.put("deepLink", deepLink);
        ret.put("passThrough", passThrough);
        ret.put("isDeferred", isDeferred);
        return ret;
    }
}
