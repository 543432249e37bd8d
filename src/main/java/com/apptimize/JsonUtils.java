/*
 * Converts between org.json trees and plain Java collections in both directions. unwrap and its
 * helpers recursively turn JSONArray into List, JSONObject into HashMap, Integer into Long, and
 * JSONObject.NULL into null. wrap and its helpers go back from Collection and Map to JSONArray and
 * JSONObject. jsonEquals compares two values after unwrapping both, so differences such as Integer
 * versus Long do not affect the result.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Object unwrap(Object object) {
        if (object instanceof JSONArray) {
            return toList((JSONArray) object);
        }

        if (object instanceof JSONObject) {
            return toMap((JSONObject) object);
        }

        // Widening to Long lets numbers compare equal whether they were parsed as Integer or Long;
        // for example, 5 and 5L match.
        if (object instanceof Integer) {
            return ((Integer) object).longValue();
        }

        if (JSONObject.NULL.equals(object)) {
            return null;
        }

        return object;
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++ )
            result.add(unwrap(array.opt(i)));
        return result;
    }

    public static Map<Object, Object> toMap(JSONObject object) {
        Map<Object, Object> result = new HashMap<Object, Object>();
        for (Iterator<?> i = object.keys(); i.hasNext();) {
            String key = (String) i.next();
            if (key == null) {
                continue;
            }
            // opt returns null only for absent keys. An explicit JSON null arrives as
            // JSONObject.NULL and is stored as a null map value through unwrap.
            Object value = object.opt(key);
            if (value == null) {
                continue;
            }
            result.put(
                    key,
                    unwrap(object.opt(key)));
        }
        return result;
    }

    public static Map<String, Object> toStringMap(JSONObject object) { return toTypedMap(object, Object.class); }

    /**
     * Keeps only entries whose value is an instance of clazz and silently drops the rest. Nested
     * values are not unwrapped, so with Object.class every entry is kept as its raw org.json
     * value.
     */
    public static<T> Map<String, T> toTypedMap(JSONObject object, Class<T> clazz) {
        Map<String, T> result = new HashMap<String, T>();
        Iterator<?> i = object.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            Object value = object.opt(key);
            if (clazz.isInstance(value)) {
                result.put(key, clazz.cast(value));
            }
        }
        return result;
    }

    public static<T> Map<String, T> getTypedMap(String memberName, JSONObject object, Class<T> clazz) throws JSONException {
        // A missing member yields an empty mutable map. A member that is present but not an object
        // makes getJSONObject throw JSONException.
        if (!object.has(memberName)) {
            return new HashMap<String, T>();
        }
        return toTypedMap(object.getJSONObject(memberName), clazz);
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()){
            // Keys are cast to String, so a non-string key fails with ClassCastException. A null
            // key gets the explicit NullPointerException below instead.
            String key = (String)entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            result.put(key, wrap(entry.getValue()));
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        JSONArray result = new JSONArray();
        for (Object o : collection) {
            result.put(wrap(o));
        }
        return result;
    }

    private static Object wrap(Object value) throws JSONException {
        // Collections and maps are converted recursively. Any other value, including null, is
        // passed to org.json unchanged.
        if (value instanceof Collection)
            return toJsonArray((Collection<Object>)value);
        else if (value instanceof Map)
            return toJsonObject((Map<?, ?>)value);
        return value;
    }

    public static boolean jsonEquals(Object a, Object b) {
        return ObjectUtils.equal(unwrap(a), unwrap(b));
    }

    private static final String nullKeyMessage = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0: return 21;
            case 1: return 118;
            case 2: return 75;
            case 3: return 52;
            default: return 94;
        }
    }
}
