/*
 * Converts between JSON text and plain Java values. Parsing yields maps from Common.createMap,
 * ArrayLists, Strings, numbers, Booleans and nulls. On API 11 and later it goes through the
 * streaming JsonReader in lenient mode; earlier versions build an org.json JSONObject and flatten
 * it with toSimpleJavaTypes. Serialization starts at toJson and recurses through value, so nested
 * maps, collections and arrays become nested JSON. Types with no direct JSON form become small
 * tagged objects.
 */
package csdk.gluapptracking.util;

import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil {
    public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
        // HONEYCOMB is API 11, where JsonReader first exists. On the older path numbers are
        // whatever JSONObject produces, while Api11 chooses Long or Double itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return Api11.parseJsonObject(jsonString);
        } else {
            return Api1.parseJsonObject(jsonString);
        }
    }

    public static Map<String, Object> toMap(Bundle bundle) {
        // The cast holds because toSimpleJavaTypes turns a Bundle into a map, and it returns null
        // for a null bundle.
        return (Map<String, Object>)toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>)toSimpleJavaTypes(json);
    }

    /**
     * Builds the whole document in one JSONStringer; any JSONException is rethrown unchecked
     * through Common.propagate.
     */
    public static String toJson(Object val) {
        JSONStringer json = new JSONStringer();
        try {
            value(json, val);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        return json.toString();
    }

    /**
     * A null value skips the key as well, so absent fields are left out rather than written as
     * null.
     */
    public static void optKeyValue(JSONStringer json, String key, Object val) throws JSONException {
        if (val != null) {
            json.key(key);
            value(json, val);
        }
    }

    /**
     * Order of checks matters: an ISerializableJsonObject is written by its own write method even
     * if it is also a Map or Iterable. Throwable is tested before the toString fallback.
     */
    public static void value(JSONStringer json, Object val) throws JSONException {
        if (val == null) {
            json.value(val);
        } else if (val instanceof ISerializableJsonObject) {
            json.object();
            ((ISerializableJsonObject)val).write(json);
            json.endObject();
        } else if (val instanceof Number || val instanceof Boolean
                || val instanceof CharSequence || val instanceof Character) {
            json.value(val);
        } else if (val instanceof Map) {
            serializeMap(json, (Map)val);
        } else if (val instanceof Iterable) {
            serializeIterable(json, (Iterable)val);
        } else if (val.getClass().isArray()) {
            serializeArray(json, val);
        } else if (val instanceof Throwable) {
            serializeThrowable(json, (Throwable)val);
        } else {
            serializeDefaultObject(json, val);
        }
    }

    private static void serializeMap(JSONStringer json, Map<?, ?> val) throws JSONException {
        // One key that is not a CharSequence switches the whole map to the flat pair form. An
        // empty map has no keys and becomes {}.
        for (Object k : val.keySet()) {
            if (!(k instanceof CharSequence)) {
                serializeMapWithNonStringKeys(json, val);
                return;
            }
        }

        json.object();
        for (Map.Entry<?, ?> kv : val.entrySet()) {
            Object key = kv.getKey();
            // Every key is a CharSequence at this point, so toString gives its text as the JSON
            // name.
            json.key(key.toString());
            value(json, kv.getValue());
        }
        json.endObject();
    }

    /**
     * Writes the map as {"cls":"flatmap","v":[[key,value],...]}, so a map {1:"a"} becomes
     * {"cls":"flatmap","v":[[1,"a"]]}, with keys serialized as full values.
     */
    private static void serializeMapWithNonStringKeys(JSONStringer json, Map<?, ?> val) throws JSONException {
        json.object();
        optKeyValue(json, "cls", "flatmap");
        json.key("v").array();
        for (Map.Entry<?, ?> kv : val.entrySet()) {
            json.array();
            value(json, kv.getKey());
            value(json, kv.getValue());
            json.endArray();
        }
        json.endArray();
        json.endObject();
    }

    private static void serializeIterable(JSONStringer json, Iterable<?> val) throws JSONException {
        json.array();
        for (Object v : val) {
            value(json, v);
        }
        json.endArray();
    }

    private static void serializeArray(JSONStringer json, Object val) throws JSONException {
        // Reflection covers primitive arrays as well, boxing each element, so new int[]{1,2}
        // becomes [1,2].
        int count = Array.getLength(val);
        json.array();
        for (int i = 0; i < count; ++i) {
            Object v = Array.get(val, i);
            value(json, v);
        }
        json.endArray();
    }

    private static void serializeThrowable(JSONStringer json, Throwable val) throws JSONException {
        json.object();
        // Writes the class's simple name, such as "IOException". A null message omits the "m" key.
        optKeyValue(json, "cls", val.getClass().getSimpleName());
        optKeyValue(json, "m", val.getMessage());
        json.endObject();
    }

    private static void serializeDefaultObject(JSONStringer json, Object val) throws JSONException {
        json.object();
        // Any other type becomes {"str": its toString()}, so its fields are not written.
        optKeyValue(json, "str", val.toString());
        json.endObject();
    }

    /**
     * Recursively reduces a value to Strings, Numbers, Booleans, nulls, Lists and Maps. Other
     * CharSequences and Characters become Strings, and both arrays and Iterables become
     * ArrayLists. A type not listed makes the whole conversion throw IllegalArgumentException.
     */
    private static Object toSimpleJavaTypes(Object val) {
        if (val == null || val instanceof String || val instanceof Number || val instanceof Boolean) {
            return val;
        } else if (val instanceof CharSequence || val instanceof Character) {
            return val.toString();
        } else if (val instanceof Iterable) {
            List<Object> ret = new ArrayList<>();
            for (Object v : (Iterable<?>)val) {
                ret.add(toSimpleJavaTypes(v));
            }
            return ret;
        } else if (val.getClass().isArray()) {
            List<Object> ret = new ArrayList<>();
            for (int i = 0, length = Array.getLength(val); i < length; ++i) {
                Object v = Array.get(val, i);
                ret.add(toSimpleJavaTypes(v));
            }
            return ret;
        } else if (val instanceof Bundle) {
            Map<String, Object> ret = Common.createMap();

            Bundle bundle = (Bundle)val;
            for (String key : bundle.keySet()) {
                // Bundle values can be of any stored type; one outside the cases above aborts the
                // whole conversion with the exception at the end.
                Object v = bundle.get(key);
                ret.put(key, toSimpleJavaTypes(v));
            }
            return ret;
        } else if (val instanceof JSONArray) {
            List<Object> ret = new ArrayList<>();
            JSONArray jsonArray = (JSONArray)val;
            for (int i = 0; i < jsonArray.length(); ++i) {
                // opt returns JSONObject.NULL for a JSON null element, which the branch below
                // turns into Java null.
                ret.add(toSimpleJavaTypes(jsonArray.opt(i)));
            }
            return ret;
        } else if (val instanceof JSONObject) {
            Map<String, Object> ret = Common.createMap();

            JSONObject jsonObject = (JSONObject)val;
            for (Iterator<String> keys = jsonObject.keys();keys.hasNext();) {
                String key = keys.next();
                Object o = jsonObject.opt(key);
                ret.put(key, toSimpleJavaTypes(o));
            }
            return ret;
        } else if (val == JSONObject.NULL) {
            // JSONObject.NULL is the org.json placeholder for JSON null; without this branch it
            // would reach the throw.
            return null;
        }

        throw new IllegalArgumentException(String.format("Unsupported type %s", val.getClass()));
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
            return toMap(new JSONObject(jsonString));
        }
    }

    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
            try {
                JsonReader json = new JsonReader(new StringReader(jsonString));
                // Lenient mode lets the reader accept some non-standard syntax that strict JSON
                // rejects.
                json.setLenient(true);
                // The top-level value must be an object, or beginObject throws. Reading stops at
                // its closing brace.
                return parseJsonObject(json);
            } catch (IOException e) {
                // Reader failures, including malformed input, are rewrapped as JSONException with
                // the original as cause, so callers catch one exception type.
                final JSONException jsonException = new JSONException(e.getMessage());
                jsonException.initCause(e);
                throw jsonException;
            }
        }

        public static Object parseJsonValue(JsonReader json) throws JSONException, IOException {
            final JsonToken token = json.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(json);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(json);
            } else if (token == JsonToken.BOOLEAN) {
                return json.nextBoolean();
            } else if (token == JsonToken.NULL) {
                json.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                // Numbers are read as text so the type can be chosen: "42" becomes Long 42, while
                // "4.2" or "1e3" becomes Double. An integer beyond the long range makes parseLong
                // throw NumberFormatException.
                String s = json.nextString();
                if (s.contains(".") || s.contains("e") || s.contains("E"))
                    return Double.parseDouble(s);
                else
                    return Long.parseLong(s);
            } else if (token == JsonToken.STRING) {
                return json.nextString();
            }

            // Reached for tokens that cannot start a value, such as NAME or END_DOCUMENT.
            throw new JSONException("Unexpected token " + token);
        }

        public static Map<String, Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            Map<String, Object> ret = Common.createMap();
            json.beginObject();
            while (true) {
                final JsonToken token = json.peek();
                if (token == JsonToken.END_OBJECT)
                    break;

                // Inside an object, anything other than a closing brace must be a property name.
                if (token != JsonToken.NAME)
                    throw new JSONException("Expected } or name but found " + token);

                String key = json.nextName();
                Object val = parseJsonValue(json);
                ret.put(key, val);
            }
            json.endObject();
            return ret;
        }

        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            List<Object> ret = new ArrayList<>();
            json.beginArray();
            while (true) {
                final JsonToken token = json.peek();
                if (token == JsonToken.END_ARRAY)
                    break;

                ret.add(parseJsonValue(json));
            }
            json.endArray();
            return ret;
        }
    }
}
