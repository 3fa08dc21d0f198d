/*
 * Converts between JSON text and plain Java values: maps with string keys, lists, strings,
 * numbers, booleans and null. Parsing picks, by SDK level, either Api11, which walks tokens from a
 * lenient streaming reader, or Api1, which builds org.json objects and then converts them through
 * toSimpleJavaTypes. Writing goes the other way: toJson feeds a JSONStringer through value, which
 * dispatches on the runtime type and recurses into maps, iterables and arrays. The same converter
 * also flattens Bundles, JSONObjects and JSONArrays into maps and lists.
 */
package csdk.glucustomersupport.util;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
    /**
     * Streams the text token by token; parseJsonValue, parseJsonObject and parseJsonArray recurse
     * into each other, each consuming exactly one value from the reader.
     */
    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String str) throws JSONException {
            JsonReader json = null;
            try {
                json = new JsonReader(new StringReader(str));
                // Lenient mode accepts input the strict grammar rejects, such as unquoted names;
                // malformed text still fails with an IOException from the reader, which reaches
                // the caller wrapped in a RuntimeException rather than as a JSONException.
                json.setLenient(true);
                return parseJsonObject(json);
            } catch (IOException e) {
                throw GluUtil.propagate(e);
            } finally {
                // The reader is closed in finally whether parsing succeeded or not; a failure
                // while closing is rethrown the same unchecked way.
                if (json != null) {
                    try {
                        json.close();
                    } catch (IOException e) {
                        throw GluUtil.propagate(e);
                    }
                }
            }
        }

        public static List<Object> parseJsonArray(String str) throws JSONException {
            try {
                JsonReader json = new JsonReader(new StringReader(str));
                json.setLenient(true);
                return parseJsonArray(json);
            } catch (IOException e) {
                throw GluUtil.propagate(e);
            }
        }

        public static Object parseJsonValue(JsonReader json) throws JSONException, IOException {
            JsonToken token = json.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(json);
            }

            if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(json);
            }

            if (token == JsonToken.BOOLEAN) {
                return json.nextBoolean();
            }

            if (token == JsonToken.NULL) {
                json.nextNull();
                return null;
            }

            if (token == JsonToken.NUMBER) {
                // Numbers are read as text so integers keep full precision: "42" becomes Long 42,
                // while "4.2" or "1e3" become Double 4.2 and 1000.0. An integer outside long range
                // throws NumberFormatException.
                String s = json.nextString();
                if (s.contains(".") || s.contains("e") || s.contains("E")) {
                    return Double.parseDouble(s);
                } else {
                    return Long.parseLong(s);
                }
            }

            if (token == JsonToken.STRING) {
                return json.nextString();
            }

            // Reached for tokens that cannot start a value here, such as a name or the end of the
            // document.
            throw new JSONException("Unexpected token " + token);
        }

        public static Map<String, Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            Map<String, Object> ret = GluUtil.createMap();

            json.beginObject();
            while (true) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_OBJECT) {
                    json.endObject();
                    break;
                }

                if (token != JsonToken.NAME) {
                    throw new JSONException("Expected } or name but found " + token);
                }

                // A duplicate name overwrites the earlier value, and a JSON null is stored as a
                // key mapped to null, which the ConfigUtil getters read as absent.
                String key = json.nextName();
                Object val = parseJsonValue(json);
                ret.put(key, val);
            }

            return ret;
        }

        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            List<Object> ret = new ArrayList<>();

            json.beginArray();
            while (true) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_ARRAY) {
                    json.endArray();
                    break;
                }

                // Null elements are kept, so the list size matches the JSON array length.
                ret.add(parseJsonValue(json));
            }

            return ret;
        }
    }

    /**
     * Fallback for SDK levels below 11: parses into org.json objects and converts the whole tree
     * with toSimpleJavaTypes, where JSONObject.NULL becomes null.
     */
    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String str) throws JSONException {
            return toMap(new JSONObject(str));
        }

        @SuppressWarnings("unchecked")
        public static List<Object> parseJsonArray(String str) throws JSONException {
            return (List<Object>) toSimpleJavaTypes(new JSONArray(str));
        }
    }

    public static Map<String, Object> parseJsonObject(String str) throws JSONException {
        // Level 11 is when android.util.JsonReader became available, so older devices take the
        // org.json route.
        if (Build.VERSION.SDK_INT >= 11) {
            return Api11.parseJsonObject(str);
        }
        return Api1.parseJsonObject(str);
    }

    public static List<Object> parseJsonList(String str) throws JSONException {
        if (Build.VERSION.SDK_INT >= 11) {
            return Api11.parseJsonArray(str);
        }
        return Api1.parseJsonArray(str);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Bundle bundle) {
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    /**
     * Null or empty text yields null instead of an empty map; parse failures leave as
     * RuntimeExceptions wrapping the JSONException.
     */
    public static Map<String, Object> toMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return parseJsonObject(json);
        } catch (JSONException e) {
            throw GluUtil.propagate(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Object> toList(JSONArray json) {
        return (List<Object>) toSimpleJavaTypes(json);
    }

    /**
     * Same contract as toMap(String), for a top-level JSON array.
     */
    public static List<Object> toList(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return parseJsonList(json);
        } catch (JSONException e) {
            throw GluUtil.propagate(e);
        }
    }

    /**
     * Serializes a whole value tree in one pass; a JSONException from the stringer is rethrown
     * unchecked.
     */
    public static String toJson(Object val) {
        JSONStringer json = new JSONStringer();
        try {
            value(json, val);
        } catch (JSONException e) {
            throw GluUtil.propagate(e);
        }
        return json.toString();
    }

    /**
     * Omits the key entirely when the value is null, so absent fields never appear as "key":null.
     */
    public static void optKeyValue(JSONStringer json, String key, Object val) throws JSONException {
        if (val == null) {
            return;
        }

        json.key(key);
        value(json, val);
    }

    /**
     * Checks run in a fixed order and the first match wins: a type implementing
     * ISerializableJsonObject writes its own fields even if it is also a Map or Iterable, and maps
     * are tested before iterables. Anything unmatched, such as a plain bean, falls to a {"str":
     * toString()} object.
     */
    public static void value(JSONStringer json, Object val) throws JSONException {
        if (val == null) {
            json.value(val);
            return;
        }

        if (val instanceof ISerializableJsonObject) {
            // The write call is bracketed by object and endObject, so it must emit only key and
            // value pairs.
            json.object();
            ((ISerializableJsonObject) val).write(json);
            json.endObject();
            return;
        }

        if (val instanceof Number) {
            json.value((Number) val);
            return;
        }

        if (val instanceof Boolean) {
            json.value((Boolean) val);
            return;
        }

        if (val instanceof CharSequence) {
            json.value(val);
            return;
        }

        if (val instanceof Character) {
            json.value(val);
            return;
        }

        if (val instanceof Map<?, ?>) {
            serializeMap(json, (Map<?, ?>) val);
            return;
        }

        if (val instanceof Iterable<?>) {
            serializeIterable(json, (Iterable<?>) val);
            return;
        }

        if (val.getClass().isArray()) {
            serializeArray(json, val);
            return;
        }

        if (val instanceof Throwable) {
            serializeThrowable(json, (Throwable) val);
            return;
        }

        serializeDefaultObject(json, val);
    }

    private static void serializeMap(JSONStringer json, Map<?, ?> val) throws JSONException {
        // One key that is not a CharSequence, including a null key, switches the whole map to the
        // flat form, since JSON object names must be strings; an empty map stays a plain {}.
        boolean flatMap = false;
        for (Object k : val.keySet()) {
            if (!(k instanceof CharSequence)) {
                flatMap = true;
                break;
            }
        }

        if (flatMap) {
            serializeMapWithNonStringKeys(json, val);
            return;
        }

        json.object();
        for (Map.Entry<?, ?> kv : val.entrySet()) {
            Object key = kv.getKey();
            // CharSequence keys such as a StringBuilder are written by their toString text.
            json.key(key.toString());
            value(json, kv.getValue());
        }
        json.endObject();
    }

    /**
     * Encodes entries as pairs, so {1:"a", 2:"b"} becomes {"cls":"flatmap","v":[[1,"a"],[2,"b"]]},
     * keeping the key types; pair order follows the map's iteration order.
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

    /**
     * Reflection reads primitive arrays too, boxing each element, so int[]{1,2} is written as
     * [1,2].
     */
    private static void serializeArray(JSONStringer json, Object val) throws JSONException {
        int count = Array.getLength(val);
        json.array();
        for (int i=0; i<count; ++i) {
            value(json, Array.get(val, i));
        }
        json.endArray();
    }

    /**
     * Only the simple class name and the message are kept, so a message "bad" gives
     * {"cls":"IllegalStateException","m":"bad"}; a null message drops "m", and the cause and stack
     * trace are not written.
     */
    private static void serializeThrowable(JSONStringer json, Throwable val) throws JSONException {
        json.object();
        optKeyValue(json, "cls", val.getClass().getSimpleName());
        optKeyValue(json, "m", val.getMessage());
        json.endObject();
    }

    private static void serializeDefaultObject(JSONStringer json, Object val) throws JSONException {
        json.object();
        optKeyValue(json, "str", val.toString());
        json.endObject();
    }

    /**
     * Recursively turns Bundles, org.json containers, iterables and arrays into HashMaps and
     * ArrayLists of strings, numbers, booleans and null; CharSequence and Character values become
     * Strings.
     */
    private static Object toSimpleJavaTypes(Object val) {
        if (val == null || val instanceof String || val instanceof Number || val instanceof Boolean) {
            return val;
        }

        if (val instanceof CharSequence) {
            return val.toString();
        }

        if (val instanceof Character) {
            return val.toString();
        }

        if (val instanceof Iterable) {
            List<Object> ret = new ArrayList<>();
            for (Object v : ((Iterable<?>) val)) {
                ret.add(toSimpleJavaTypes(v));
            }
            return ret;
        }

        if (val.getClass().isArray()) {
            List<Object> ret = new ArrayList<Object>();
            int length = Array.getLength(val);
            for (int i=0; i<length; ++i) {
                Object v = Array.get(val, i);
                ret.add(toSimpleJavaTypes(v));
            }
            return ret;
        }

        if (val instanceof Bundle) {
            Map<String, Object> ret = GluUtil.createMap();
            Bundle bundle = (Bundle) val;
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                ret.put(key, toSimpleJavaTypes(v));
            }
            return ret;
        }

        if (val instanceof JSONArray) {
            List<Object> ret = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) val;
            for (int i=0; i<jsonArray.length(); ++i) {
                ret.add(toSimpleJavaTypes(jsonArray.opt(i)));
            }
            return ret;
        }

        if (val instanceof JSONObject) {
            Map<String, Object> ret = GluUtil.createMap();
            JSONObject jsonObject = (JSONObject) val;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object o = jsonObject.opt(key);
                ret.put(key, toSimpleJavaTypes(o));
            }
            return ret;
        }

        // JSONObject.NULL is the org.json marker for an explicit null and maps to a real null
        // here.
        if (val == JSONObject.NULL) {
            return null;
        }

        // Any other type, including a java.util.Map or a Parcelable held in a Bundle, ends here
        // with IllegalArgumentException.
        throw new IllegalArgumentException(String.format("Unsupported type %s", val.getClass()));
    }
}
