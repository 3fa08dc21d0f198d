/*
 * Converts between JSON text, org.json objects, Bundles and plain Java values (Map, List, String,
 * Number, Boolean, null), and writes any object into a JSONStringer. Parsing uses Api11's
 * streaming JsonReader on API 11 and above and Api1's JSONObject otherwise; both build their maps
 * with CollectionUtil.createMap. Serialization enters at toJson or value, which dispatch on
 * runtime type and recurse through maps, iterables, arrays and ISerializableJsonObject instances.
 * toMap goes the other way through the recursive toSimpleJavaTypes. All writers share one
 * JSONStringer, so each must close every object or array it opens.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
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

/**
 * Simple JSON utilities.
 * Support conversions between Map, Java Objects and JSON string.
 */
public class JsonUtil {

    public static Map<String, Object> parseJsonObject(final String json) throws JSONException {

        // HONEYCOMB is API level 11, the level where android.util.JsonReader first exists; older
        // devices parse with JSONObject instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return Api11.parseJsonObject(json);
        }
        else {
            return Api1.parseJsonObject(json);
        }
    }

    public static Map<String, Object> toMap(final Bundle bundle) {

        // The cast holds because toSimpleJavaTypes turns a Bundle into a Map; a null bundle comes
        // back as null.
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(final JSONObject jsonObject) {
        // A null JSONObject passes straight through toSimpleJavaTypes and comes back as null.
        return (Map<String, Object>) toSimpleJavaTypes(jsonObject);
    }

    public static String toJson(final Object obj) {

        final JSONStringer json = new JSONStringer();

        try {
            // The stringer starts empty, so the first value written is the whole document, e.g.
            // toJson(Arrays.asList(1, "a")) gives [1,"a"].
            value(json, obj);
        }
        catch (final JSONException e) {
            // The value returned by Common.propagate is thrown, so toJson declares no checked
            // exception.
            throw Common.propagate(e);
        }

        return json.toString();
    }

    public static void optKeyValue(final JSONStringer json, final String key, final Object value) throws JSONException {

        // A null value drops the key entirely instead of writing "key":null, e.g. a Throwable with
        // no message is written with cls only.
        if (value != null) {
            json.key(key);
            value(json, value);
        }
    }

    /**
     * Writes any supported value; unknown objects are serialized by their string form.
     */
    public static void value(final JSONStringer json, final Object valueObj) throws JSONException {

        if (valueObj == null) {

            json.value(valueObj);
        }
        else if (valueObj instanceof ISerializableJsonObject) {
            // The object's write method runs between object() and endObject(), so it may only add
            // key/value pairs, for example through optKeyValue.
            json.object();
            ((ISerializableJsonObject) valueObj).write(json);
            json.endObject();
        }
        else if (valueObj instanceof Number || valueObj instanceof Boolean || valueObj instanceof CharSequence || valueObj instanceof Character) {

            // Numbers and booleans are written as literals, Characters and other CharSequences as
            // strings; a NaN or infinite number makes JSONStringer throw JSONException.
            json.value(valueObj);
        }
        else if (valueObj instanceof Map) {
            serializeMap(json, (Map<?, ?>) valueObj);
        }
        else if (valueObj instanceof Iterable) {
            serializeIterable(json, (Iterable<?>) valueObj);
        }
        else if (valueObj.getClass().isArray()) {
            // Covers primitive arrays as well, since reflection's Array.get boxes each element
            // before the recursive call.
            serializeArray(json, valueObj);
        }
        else if (valueObj instanceof Throwable) {
            serializeThrowable(json, (Throwable) valueObj);
        }
        else {
            serializeDefaultObject(json, valueObj);
        }
    }

    /**
     * Private methods.
     */

    private static void serializeMap(final JSONStringer json, final Map<?, ?> valueMap) throws JSONException {

        // A single key that is not a CharSequence, a null key included, switches the whole map to
        // the flat-map layout, so the two forms are never mixed within one map.
        for (final Object key : valueMap.keySet()) {

            if (!(key instanceof CharSequence)) {

                serializeMapWithNonStringKeys(json, valueMap);
                return;
            }
        }

        json.object();
        for (final Map.Entry<?, ?> e : valueMap.entrySet()) {

            final Object key = e.getKey();
            final Object value = e.getValue();
            // Entries are written in the map's own iteration order, and each value recurses
            // through value.
            json.key(key.toString());
            value(json, value);
        }
        json.endObject();
    }

    private static void serializeMapWithNonStringKeys(final JSONStringer json, final Map<?, ?> valueMap) throws JSONException {

        json.object();
        // The output is {"cls":"flatmap","v":[[key,value],...]}, e.g. a map {1="a"} becomes
        // {"cls":"flatmap","v":[[1,"a"]]}.
        optKeyValue(json, "cls", "flatmap");
        json.key("v").array();
        for (final Map.Entry<?, ?> e : valueMap.entrySet()) {

            json.array();
            value(json, e.getKey());
            value(json, e.getValue());
            json.endArray();
        }
        json.endArray();
        json.endObject();
    }

    private static void serializeIterable(final JSONStringer json, final Iterable<?> valueIterable) throws JSONException {

        json.array();
        for (final Object entry : valueIterable) {
            value(json, entry);
        }
        json.endArray();
    }

    private static void serializeArray(final JSONStringer json, final Object valueArray) throws JSONException {

        final int len = Array.getLength(valueArray);
        json.array();
        for (int i = 0; i < len; i++) {
            final Object tmp = Array.get(valueArray, i);
            value(json, tmp);
        }
        json.endArray();
    }

    private static void serializeThrowable(final JSONStringer json, final Throwable throwable) throws JSONException {

        json.object();
        // Only the simple class name and message are kept, e.g. new IOException("x") gives
        // {"cls":"IOException","m":"x"}; stack trace and cause are dropped.
        optKeyValue(json, "cls", throwable.getClass().getSimpleName());
        optKeyValue(json, "m", throwable.getMessage());
        json.endObject();
    }

    private static void serializeDefaultObject(final JSONStringer json, final Object valueObj) throws JSONException {

        // Serialize unknown objects as their string form.
        json.object();
        // e.g. an object whose toString returns "abc" is written as {"str":"abc"}.
        optKeyValue(json, "str", valueObj.toString());
        json.endObject();
    }

    private static Object toSimpleJavaTypes(final Object valueObj) {

        // Strings, numbers and booleans are returned as the same instance; other CharSequences and
        // Characters are converted to Strings.
        if (valueObj == null ||
            valueObj instanceof String ||
            valueObj instanceof Number ||
            valueObj instanceof Boolean) {
            return valueObj;
        }
        else if (valueObj instanceof CharSequence || valueObj instanceof Character) {
            return valueObj.toString();
        }
        else if (valueObj instanceof Iterable) {

            final List<Object> targetList = new ArrayList<Object>();

            for (final Object entry : ((Iterable<?>) valueObj)) {
                targetList.add(toSimpleJavaTypes(entry));
            }
            return targetList;
        }
        else if (valueObj.getClass().isArray()) {

            final List<Object> targetList = new ArrayList<Object>();
            final int len = Array.getLength(valueObj);

            for (int i = 0; i < len; i++) {
                final Object tmp = Array.get(valueObj, i);
                targetList.add(toSimpleJavaTypes(tmp));
            }
            return targetList;
        }
        else if (valueObj instanceof Bundle) {

            // Bundle values are read with the untyped get and converted recursively, so nested
            // Bundles and arrays become Maps and Lists.
            final Map<String, Object> targetMap = CollectionUtil.createMap();
            Bundle bundle = (Bundle) valueObj;

            for (final String tmpKey : bundle.keySet()) {
                final Object tmpValue = bundle.get(tmpKey);
                targetMap.put(tmpKey, toSimpleJavaTypes(tmpValue));
            }
            return targetMap;
        }
        else if (valueObj instanceof JSONArray) {

            final JSONArray jsonArray = (JSONArray) valueObj;
            final List<Object> targetArray = new ArrayList<Object>();

            for (int i = 0; i < jsonArray.length(); i++) {

                // opt returns JSONObject.NULL for JSON null entries, and the recursive call turns
                // that into a Java null.
                final Object tmp = jsonArray.opt(i);
                targetArray.add(toSimpleJavaTypes(tmp));
            }

            return targetArray;
        }
        else if (valueObj instanceof JSONObject) {

            final Map<String, Object> targetMap = CollectionUtil.createMap();
            final JSONObject jsonObject = (JSONObject) valueObj;
            final Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {

                final String tmpKey = keys.next();
                final Object tmpObj = jsonObject.opt(tmpKey);

                targetMap.put(tmpKey, toSimpleJavaTypes(tmpObj));
            }
            return targetMap;

        }
        else if (valueObj == JSONObject.NULL) {
            // JSONObject.NULL is neither a JSONObject nor a JSONArray, so it reaches this check
            // and maps to null.
            return null;
        }
        else {

            // Any other type, such as a Date or a custom class, is rejected here, unlike value,
            // which writes such objects in their string form.
            throw new IllegalArgumentException(String.format("Unsupported type %s", valueObj.getClass()));
        }
    }

    /**
     * Android Level 11 or above API
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {

        public static Map<String, Object> parseJsonObject(String json) throws JSONException {

            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new StringReader(json));
                // Lenient mode also accepts text that strict JSON rejects, such as unquoted names,
                // single-quoted strings and comments.
                jsonReader.setLenient(true);
                // Only the first top-level object is read; any text after its closing brace is not
                // examined.
                return parseJsonObject(jsonReader);
            }
            catch (IOException e) {
                // Read failures, including malformed input that JsonReader reports as an
                // IOException, become a JSONException with the original kept as its cause.
                final JSONException jsonException = new JSONException(e.getMessage());
                jsonException.initCause(e);
                throw jsonException;
            }
            finally {
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    }
                    catch (IOException e) {
                        throw Common.propagate(e);
                    }
                }
            }
        }

        /**
         * JSON tokens: BEGIN ARRAY, END ARRAY, BEGIN OBJECT, END OBJECT, NAME, STRING, NUMBER, BOOLEAN, and NULL.
         */
        public static Object parseJsonValue(final JsonReader jsonReader) throws JSONException, IOException {

            // peek does not consume, so each branch calls the matching next method to move past
            // exactly one value.
            final JsonToken token = jsonReader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(jsonReader);
            }
            else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(jsonReader);
            }
            else if (token == JsonToken.BOOLEAN) {
                return jsonReader.nextBoolean();
            }
            else if (token == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            else if (token == JsonToken.NUMBER) {

                // Integral numbers become Long, all others Double.
                String num = jsonReader.nextString();
                // The literal text decides the type, e.g. 12 becomes Long 12 while 12.0 or 1e3
                // become Double; an integral literal outside long range makes parseLong throw
                // NumberFormatException.
                if (num.contains(".") || num.contains("e") || num.contains("E")) {
                    return Double.parseDouble(num);
                }
                else {
                    return Long.parseLong(num);
                }
            }
            else if (token == JsonToken.STRING) {
                return jsonReader.nextString();
            }
            // Any other token, e.g. END_DOCUMENT, is reported as a JSONException.
            throw new JSONException("Unexpected token " + token);
        }

        public static Map<String, Object> parseJsonObject(final JsonReader jsonReader) throws JSONException, IOException {

            final Map<String, Object> valueMap = CollectionUtil.createMap();

            jsonReader.beginObject();
            // Loops until END_OBJECT; a repeated name overwrites the earlier value, so the last
            // one wins.
            for (; ; ) {

                final JsonToken token = jsonReader.peek();
                if (token == JsonToken.END_OBJECT) {
                    break;
                }
                else if (token != JsonToken.NAME) {
                    throw new JSONException("Expected } or name but found " + token);
                }

                final String name = jsonReader.nextName();
                final Object value = parseJsonValue(jsonReader);

                valueMap.put(name, value);
            }
            jsonReader.endObject();
            return valueMap;
        }

        public static List<Object> parseJsonArray(final JsonReader jsonReader) throws JSONException, IOException {

            final List<Object> valueList = new ArrayList<Object>();

            jsonReader.beginArray();
            for (; ; ) {

                final JsonToken token = jsonReader.peek();
                if (token == JsonToken.END_ARRAY) {
                    break;
                }
                else {
                    final Object value = parseJsonValue(jsonReader);
                    valueList.add(value);
                }
            }
            jsonReader.endArray();

            return valueList;
        }
    }

    /**
     * Android Level 1 or above API
     */
    public static class Api1 {

        public static Map<String, Object> parseJsonObject(String json) throws JSONException {

            // JSONObject parses the text, and toMap turns nested JSONObject and JSONArray values
            // into Maps and Lists and JSON null into null.
            final JSONObject jsonObject = new JSONObject(json);
            return toMap(jsonObject);
        }
    }
}
