/*
 * Converts between JSON text, org.json objects, Bundles and plain Java maps and lists, and writes
 * such plain structures back out through a JSONStringer. Parsing goes through parseJsonObject,
 * which picks a lenient streaming reader or the org.json parser by API level. Both paths yield
 * HashMap and ArrayList trees of strings, numbers, booleans and nulls. The stringer writers
 * recurse into Map and List values, and the sanitized variants drop null and empty entries and
 * write booleans as 1 or 0.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CollectionUtil {
    public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
        // android.util.JsonReader (lenient parsing) is only available from API 11
        if (Build.VERSION.SDK_INT >= 11)
            return Api11.parseJsonObject(jsonString);
        else
            return Api1.parseJsonObject(jsonString);
    }

    public static class Api1 {
        /**
         * Numbers keep whatever Number types JSONObject produced, and JSONObject.NULL values
         * become null through toMap.
         */
        public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
            return toMap(new JSONObject(jsonString));
        }
    }

    /**
     * Lenient streaming parser. JsonReader reports syntax errors as IOException, which leave here
     * as JSONException.
     */
    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
            try {
                JsonReader reader = new JsonReader(new StringReader(jsonString));
                // Lenient mode accepts input that strict JSON rejects, such as unquoted names or
                // single-quoted strings.
                reader.setLenient(true);

                return parseJsonObject(reader);
            } catch (IOException ex) {
                // The IOException is kept as the cause, so the reader's message and stack trace
                // survive the conversion.
                final JSONException jsonException = new JSONException(ex.getMessage());
                jsonException.initCause(ex);
                throw jsonException;
            }
        }

        /**
         * Peeks at the next token without consuming it, then reads exactly one value, recursing
         * for objects and arrays. A NAME or an end marker where a value belongs raises
         * JSONException.
         */
        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            JsonToken type = reader.peek();

            if (type == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(reader);
            } else if (type == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(reader);
            } else if (type == JsonToken.BOOLEAN) {
                return reader.nextBoolean();
            } else if (type == JsonToken.NULL) {
                reader.nextNull();
                return null;
            } else if (type == JsonToken.NUMBER) {
                // Numbers are read as text so that their spelling picks the type: "42" gives Long
                // 42, while "1.5" or "1e3" give Double 1.5 and 1000.0. An integer beyond the long
                // range throws NumberFormatException, not JSONException.
                String number = reader.nextString();

                if (number.contains(".") || number.contains("e") || number.contains("E"))
                    return Double.parseDouble(number);
                else
                    return Long.parseLong(number);
            } else if (type == JsonToken.STRING) {
                return reader.nextString();
            }

            throw new JSONException("Unexpected token " + type);
        }

        /**
         * Reads one object from its opening brace through its closing brace. A repeated name keeps
         * its last value, because put overwrites the earlier one.
         */
        public static Map<String, Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            Map<String, Object> ret = createMap();

            json.beginObject();

            for (;;) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_OBJECT) {
                    break;
                } else if (token != JsonToken.NAME) {
                    throw new JSONException("Expected } or name but found " + token);
                }

                String key = json.nextName();
                Object val = parseJsonValue(json);
                ret.put(key, val);
            }

            json.endObject();

            return ret;
        }

        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            List<Object> ret = new ArrayList<Object>();

            json.beginArray();

            for (;;) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_ARRAY) break;

                ret.add(parseJsonValue(json));
            }

            json.endArray();

            return ret;
        }
    }

    public static void putIfNotEmpty(JSONStringer json, String key, String val) throws JSONException {
        if (!TextUtils.isEmpty(val))
            json.key(key).value(val);
    }

    /**
     * Writes the key first and then the value through addValue, so maps and lists nested in val
     * come out as JSON objects and arrays.
     */
    public static void putIfNotNull(JSONStringer json, String key, Object val) throws JSONException {
        if (val != null) {
            json.key(key);
            addValue(json, val);
        }
    }

    public static void putIf(Map<String, Object> map, boolean cond, String key, Object val) {
        if (cond) map.put(key, val);
    }

    public static void putIfNotEmpty(Map<String, ? super String> map, String key, String val) {
        if (!TextUtils.isEmpty(val)) map.put(key, val);
    }

    public static void putIfNotNull(Map<String, Object> map, String key, Object val) {
        if (val != null) map.put(key, val);
    }


    /**
     * A null otherMap is ignored; on equal keys the value from otherMap wins.
     */
    public static void putAll(Map<String, Object> map, Map<String, ?> otherMap) {
        if (otherMap != null) map.putAll(otherMap);
    }

    /**
     * The stringer must already be inside an open object, because the caller owns object() and
     * endObject(). Keys follow the map's iteration order.
     */
    public static void putAll(JSONStringer json, Map<String, ?> map) throws JSONException {
        for (Map.Entry<String, ?> entry: map.entrySet()) {
            json.key(entry.getKey());
            addValue(json, entry.getValue());
        }
    }

    public static void addAll(JSONStringer json, Collection<?> coll) throws JSONException {
        for (Object val: coll)
            addValue(json, val);
    }

    /**
     * Only Map and List are expanded. Null, scalars and every other type go straight to
     * JSONStringer.value.
     */
    public static void addValue(JSONStringer json, Object val) throws JSONException {
        if (val instanceof Map) {
            json.object();
            putAll(json, (Map<String, ?>) val);
            json.endObject();
        } else if (val instanceof List) {
            json.array();
            addAll(json, (Collection<?>) val);
            json.endArray();
        } else {
            json.value(val);
        }
    }

    /**
     * Unlike writeSanitizedMap, this does not filter elements: null and empty-string elements are
     * written as they are, and only booleans are converted.
     */
    public static void writeSanitizedList(JSONStringer json, List<?> list) throws JSONException {
        json.array();

        for (Object val: list) {
            if (val instanceof Map) {
                writeSanitizedMap(json, (Map<String, ?>) val);
            } else if (val instanceof List) {
                writeSanitizedList(json, (List<?>) val);
            } else {
                writeSanitizedValue(json, val);
            }
        }

        json.endArray();
    }

    /**
     * Omits entries whose value is null, an empty string, an empty list, or a map that isEmpty
     * judges empty. For example, {"a":"", "b":{"c":null}, "d":true, "e":0} is written with only d
     * as 1 and e as 0.
     */
    public static void writeSanitizedMap(JSONStringer json, Map<String, ?> map) throws JSONException {
        json.object();

        for (Map.Entry<String, ?> entry: map.entrySet()) {
            Object val = entry.getValue();
            if (val == null) {
                continue;
            } else if (val instanceof String) {
                String strValue = (String) val;
                if (strValue.length() > 0)
                    json.key(entry.getKey()).value(strValue);
            } else if (val instanceof Map) {
                Map<String, ?> mapValue = (Map<String, ?>) val;
                if (!isEmpty(mapValue)) {
                    json.key(entry.getKey());
                    writeSanitizedMap(json, mapValue);
                }
            } else if (val instanceof List) {
                List<?> listValue = (List<?>) val;
                if (!isEmpty(listValue)) {
                    json.key(entry.getKey());
                    writeSanitizedList(json, listValue);
                }
            } else {
                json.key(entry.getKey());
                writeSanitizedValue(json, val);
            }
        }

        json.endObject();
    }

    /**
     * Booleans become the longs 1 and 0; every other value is written unchanged.
     */
    private static void writeSanitizedValue(JSONStringer json, Object val) throws JSONException {
        if (val instanceof Boolean) {
            json.value(((boolean) val) ? 1L : 0L);
        } else {
            json.value(val);
        }
    }

    /**
     * A list counts as empty only when it has no elements, so [null] or [""] is non-empty, unlike
     * the map rule.
     */
    public static boolean isEmpty(List<?> list) {
        return list.isEmpty();
    }

    /**
     * A map is empty when each value is null, an empty string, an empty list, or a map that is
     * empty by this same rule, so {"a":{"b":""}} is empty. The first number, boolean or other
     * non-blank value returns false.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        if (map.isEmpty()) return true;

        for (Object val: map.values()) {
            if (val == null) {
                continue;
            } else if (val instanceof Map) {
                Map<?, ?> mapValue = (Map<?, ?>) val;
                if (!isEmpty(mapValue)) {
                    return false;
                }
            } else if (val instanceof List) {
                List<?> listValue = (List<?>) val;
                if (!isEmpty(listValue)) {
                    return false;
                }
            } else if (val instanceof String) {
                String strValue = (String) val;
                if (strValue.length() > 0) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public static Map<String, Object> toMap(Bundle bundle) {
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    /**
     * Arguments alternate key and value: createMap("a", 1, "b", 2) gives a=1 and b=2. An odd count
     * reads past the end of pairs and throws ArrayIndexOutOfBoundsException, and a repeated key
     * keeps its later value.
     */
    public static <K, V> Map<K, V> createMap(Object... pairs) {
        Map<Object, Object> ret = createMap();

        int len = pairs.length;
        for (int i = 0; i < len; i += 2) {
            ret.put(pairs[i], pairs[i + 1]);
        }

        return (Map<K, V>) ret;
    }

    /**
     * Copies only the top level, so nested maps and lists stay shared with data; a null data gives
     * a new empty map.
     */
    public static <K, V> Map<K, V> shallowClone(final Map<K, V> data) {
        Map<K, V> data2 = createMap();
        if (data != null) {
            data2.putAll(data);
        }
        return data2;
    }

    /**
     * Recursively reduces a value to null, String, Number, Boolean, List or Map. CharSequence and
     * Character become Strings. Any Iterable, JSONArray or array, primitive arrays included
     * through reflection, becomes an ArrayList, and Bundle and JSONObject become HashMaps.
     * JSONObject.NULL becomes null, and anything else throws IllegalArgumentException.
     */
    private static Object toSimpleJavaTypes(Object val) {
        if ((val == null) || (val instanceof String) || (val instanceof Number) || (val instanceof Boolean)) {
            return val;
        } else if ((val instanceof CharSequence) || (val instanceof Character)) {
            return val.toString();
        } else if (val instanceof Iterable) {
            Iterable<?> valIter = (Iterable<?>) val;

            List<Object> ret = new ArrayList<Object>();

            for (Object val2: valIter) {
                ret.add(toSimpleJavaTypes(val2));
            }

            return ret;
        } else if (val.getClass().isArray()) {
            List<Object> ret = new ArrayList<Object>();

            int len = Array.getLength(val);
            for (int i = 0; i < len; ++i) {
                Object val2 = Array.get(val, i);
                ret.add(toSimpleJavaTypes(val2));
            }

            return ret;
        } else if (val instanceof Bundle) {
            Map<String, Object> ret = createMap();
            Bundle valBundle = (Bundle) val;

            for (String key: valBundle.keySet()) {
                Object val2 = valBundle.get(key);
                ret.put(key, toSimpleJavaTypes(val2));
            }

            return ret;
        } else if (val instanceof JSONArray) {
            List<Object> ret = new ArrayList<Object>();
            JSONArray valArr = (JSONArray) val;

            for (int i = 0; i < valArr.length(); ++i) {
                // opt does not throw, so a JSONObject.NULL element reaches the NULL branch and
                // becomes null.
                ret.add(toSimpleJavaTypes(valArr.opt(i)));
            }

            return ret;
        } else if (val instanceof JSONObject) {
            Map<String, Object> ret = createMap();
            JSONObject valObject = (JSONObject) val;

            for (Iterator<String> iter = valObject.keys(); iter.hasNext();) {
                String key = iter.next();
                Object val2 = valObject.opt(key);
                ret.put(key, toSimpleJavaTypes(val2));
            }

            return ret;
        } else if (val == JSONObject.NULL) {
            return null;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported type %s", val.getClass()));
        }
    }
}
