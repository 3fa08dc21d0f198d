package csdk.glucustomersupport;

import csdk.glucustomersupport.util.ISerializableJsonObject;
import csdk.glucustomersupport.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The number of unread support messages, or the error that kept it from being read.
 */
public class NotificationCountEvent implements ISerializableJsonObject {
    public final long count;
    public final Throwable error;

    public NotificationCountEvent(final long count, final Throwable error) {
        this.count = count;
        this.error = error;
    }

    @Override
    public void write(final JSONStringer json) throws JSONException {
        JsonUtil.optKeyValue(json, "count", count);
        JsonUtil.optKeyValue(json, "error", error);
    }
}
