/*
 * Converts between JSON text and plain Java maps, lists and scalars, and serializes arbitrary Java
 * objects to JSON text. Parsing picks an implementation by API level: from Honeycomb a lenient
 * streaming JsonReader builds maps and lists directly, and below it org.json parses and
 * toSimpleJavaTypes flattens the result. Serialization recurses through value, which dispatches by
 * runtime type to helpers that write into one JSONStringer. Maps with non-string keys, throwables
 * and unknown objects are wrapped in small marker objects.
 */
package csdk.gluads.util;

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
    /**
     * 解析Json对象
     */
    public static Map<String, Object> parseJsonObject(String str) throws JSONException {
        // The two paths can differ in number types: the streaming path yields Long or Double,
        // while the org.json path keeps whatever numeric type JSONObject produced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return Api11.parseJsonObject(str);
        }

        return Api1.parseJsonObject(str);
    }

    //region Simplify Java Types
    public static Map<String, Object> toMap(Bundle bundle) {
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(JSONObject object) {
        return (Map<String, Object>) toSimpleJavaTypes(object);
    }
    //endregion

    //region Serialization
    public static String toJson(Object val) {
        // A checked JSONException from the stringer is not declared by toJson; it is passed to
        // Common.propagate and whatever that returns is thrown.
        JSONStringer json = new JSONStringer();

        try {
            value(json, val);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        return json.toString();
    }

    /**
     * Null values are skipped entirely, so the key is omitted instead of being written with a JSON
     * null; serializeThrowable relies on this when a message is absent.
     */
    public static void optKeyValue(JSONStringer json,
                                   String key,
                                   Object val) throws JSONException {
        if (val == null) {
            return;
        }

        json.key(key);
        value(json, val);
    }

    public static void value(JSONStringer json,
                             Object val) throws JSONException {
        // Check order matters: an object implementing ISerializableJsonObject writes itself even
        // if it is also a Map or Iterable, and Throwable is tested before the catch-all toString
        // fallback.
        if (val == null) {
            json.value(val);
        } else if (val instanceof ISerializableJsonObject) {
            json.object();
            ((ISerializableJsonObject) val).write(json);
            json.endObject();
        } else if (val instanceof Number ||
                val instanceof Boolean ||
                val instanceof CharSequence ||
                val instanceof Character) {
            json.value(val);
        } else if (val instanceof Map) {
            serializeMap(json, (Map<?, ?>) val);
        } else if (val instanceof Iterable) {
            serializeIterable(json, (Iterable<?>) val);
        } else if (val.getClass().isArray()) {
            serializeArray(json, val);
        } else if (val instanceof Throwable) {
            serializeThrowable(json, (Throwable) val);
        } else {
            serializeDefaultObject(json, val);
        }
    }

    private static void serializeMap(JSONStringer json,
                                     Map<?, ?> val) throws JSONException {
        // A single non-CharSequence key anywhere switches the whole map to the flat pair form;
        // otherwise keys are written with toString.
        for (Object k : val.keySet()) {
            if (!(k instanceof CharSequence)) {
                serializeMapWithNonStringKeys(json, val);

                return;
            }
        }

        json.object();

        for (Map.Entry<?, ?> kv : val.entrySet()) {
            Object key = kv.getKey();

            json.key(key.toString());
            value(json, kv.getValue());
        }

        json.endObject();
    }

    private static void serializeMapWithNonStringKeys(JSONStringer json,
                                                      Map<?, ?> val) throws JSONException {
        // Example: a map {1: "a"} becomes {"cls":"flatmap","v":[[1,"a"]]}, with each entry written
        // as a two-element array of serialized key and value.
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

    private static void serializeIterable(JSONStringer json,
                                          Iterable<?> val) throws JSONException {
        json.array();

        for (Object v : val) {
            value(json, v);
        }

        json.endArray();
    }

    private static void serializeArray(JSONStringer json,
                                       Object val) throws JSONException {
        int count = Array.getLength(val);
        json.array();

        for (int i = 0; i < count; ++i) {
            value(json, Array.get(val, i));
        }

        json.endArray();
    }

    private static void serializeThrowable(JSONStringer json,
                                           Throwable val) throws JSONException {
        json.object();

        // For an IOException with message "closed" this writes {"cls":"IOException","m":"closed"};
        // with a null message only cls is written.
        optKeyValue(json, "cls", val.getClass().getSimpleName());
        optKeyValue(json, "m", val.getMessage());

        json.endObject();
    }

    private static void serializeDefaultObject(JSONStringer json,
                                               Object val) throws JSONException {
        json.object();
        // Fallback for types not handled above: the object becomes {"str": its toString()}.
        optKeyValue(json, "str", val.toString());
        json.endObject();
    }
    //endregion

    private static Object toSimpleJavaTypes(Object val) {
        // Results are only null, String, Number, Boolean, List or Map. String is tested before
        // CharSequence so strings pass through unchanged, while other CharSequences and Characters
        // become Strings.
        if (val == null ||
                val  instanceof String ||
                val instanceof Number ||
                val instanceof Boolean) {
            return val;
        } else if (val instanceof CharSequence ||
                val instanceof Character) {
            return val.toString();
        } else if (val instanceof Iterable) {
            List<Object> ret = new ArrayList<>();

            for (Object v : (Iterable<Object>)val) {
                ret.add(toSimpleJavaTypes(v));
            }

            return ret;
        } else if (val.getClass().isArray()) {
            List<Object> ret = new ArrayList<>();
            int length = Array.getLength(val);

            for (int i = 0; i < length; i++) {
                Object v = Array.get(val, i);
                ret.add(toSimpleJavaTypes(v));
            }

            return ret;
        } else if (val instanceof Bundle) {
            // Bundle values are read generically by key and converted recursively; a value of a
            // type not handled in this method makes the whole conversion throw.
            Map<String, Object> ret = Common.createMap();
            Bundle bundle = (Bundle) val;

            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                ret.put(key, toSimpleJavaTypes(v));
            }

            return ret;
        } else if (val instanceof JSONArray) {
            List<Object> ret = new ArrayList<>();
            JSONArray array = (JSONArray) val;

            for (int i = 0; i < array.length(); i++) {
                ret.add(toSimpleJavaTypes(array.opt(i)));
            }

            return ret;
        } else if (val instanceof JSONObject) {
            Map<String, Object> ret = Common.createMap();
            JSONObject obj = (JSONObject) val;

            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = obj.opt(key);
                ret.put(key, toSimpleJavaTypes(v));
            }

            return ret;
        } else if (val == JSONObject.NULL) {
            return null;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported type %s", val.getClass()));
        }
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String str) throws JSONException {
            return JsonUtil.toMap(new JSONObject(str));
        }
    }

    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String str) throws JSONException {
            JsonReader reader = null;

            try {
                reader = new JsonReader(new StringReader(str));
                // Lenient mode lets the reader accept some non-standard input, such as unquoted
                // names or single-quoted strings, that strict JSON would reject.
                reader.setLenient(true);
                return parseJsonObject(reader);
            } catch (IOException e) {
                final JSONException jsonException = new JSONException(e.getMessage());
                jsonException.initCause(e);
                throw jsonException;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        throw Common.propagate(e);
                    }
                }
            }
        }

        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            JsonToken token = reader.peek();

            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(reader);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(reader);
            } else if (token == JsonToken.BOOLEAN) {
                return reader.nextBoolean();
            } else if (token == JsonToken.NULL) {
                reader.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                // Numbers are read as text to choose the Java type: "42" becomes Long 42, while
                // "4.2" or "1e3" contains a dot or an exponent and becomes Double.
                String s = reader.nextString();

                if (s.contains(".") ||
                    s.contains("e") ||
                    s.contains("E")) {
                    return Double.parseDouble(s);
                } else {
                    return Long.parseLong(s);
                }
            } else if (token == JsonToken.STRING) {
                return reader.nextString();
            } else {
                throw new JSONException("Unexpected token " + token);
            }
        }

        /**
         * Expects the reader positioned at '{' and consumes through the matching '}'; on duplicate
         * names the later value replaces the earlier one through put.
         */
        public static Map<String, Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            Map<String, Object> ret = Common.createMap();

            json.beginObject();

            while (true) {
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

        /**
         * Expects the reader at '['; each element, including nested objects and arrays, is parsed
         * by parseJsonValue until the closing bracket.
         */
        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            List<Object> ret = new ArrayList<Object>();

            json.beginArray();

            while (true) {
                JsonToken token = json.peek();

                if (token == JsonToken.END_ARRAY) {
                    break;
                }

                ret.add(parseJsonValue(json));
            }

            json.endArray();

            return ret;
        }
    }
}
