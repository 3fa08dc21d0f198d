package com.nordanix.plugins.gluanalytics.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An object that writes its own members into the JSON object JsonUtil opened for it.
 */
public interface ISerializableJsonObject {
    void write(JSONStringer json) throws JSONException;
}
