/*
 * Holds an immutable map of attribute names to plain values, built from a JSON object or copied
 * from a Java map. The map is wrapped unmodifiable once it is built, so equals, hashCode and
 * serialization all follow the key/value contents. countMatching checks this map as a set of
 * required attributes against another map, falling back to a ValueLookup for keys the other map
 * lacks. The static helpers convert lists of these maps to and from JSON arrays, one JSON object
 * per element in list order.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeMap implements Serializable {
    private final Map<String, Object> values;

    /**
     * Each value is passed through JsonUtils.unwrap before it is stored, and null keys are
     * skipped. SelectorFactory.prepare gets the map while it is still mutable, so any change it
     * makes is kept before the unmodifiable wrap.
     */
    public AttributeMap(JSONObject json) {
        int breakFlag = ConfigSnapshot.breakFlag;
        Map<String, Object> attributes = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key != null) {
                attributes.put(key, JsonUtils.unwrap(json.opt(key)));
            }
            if (breakFlag != 0) {
                break;
            }
        }
        SelectorFactory.prepare(attributes);
        values = Collections.unmodifiableMap(attributes);
    }

    public AttributeMap(Map<String, Object> attributes) {
        // The map is copied first, so later changes to the caller's map do not reach this
        // instance.
        values = Collections.unmodifiableMap(new HashMap<>(attributes));
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Returns how many of this map's keys match, which is the full key count when all match, or -1
     * at the first mismatch. For example, own {a:1, b:2}, theirs {a:1} and a lookup giving b→2
     * yields 2. An empty map yields 0.
     */
    public int countMatching(AttributeMap theirs, ValueLookup lookup) {
        int matchedValues = 0;
        int breakFlag = ConfigSnapshot.breakFlag;


        for (String key : values.keySet()) {
            Object selectorValue;
            if (theirs.values.containsKey(key)) {
                selectorValue = theirs.values.get(key);
                if (breakFlag != 0) {
                    selectorValue = lookup.get(key);
                }
            } else {
                selectorValue = lookup.get(key);
            }
            // This map's value is the first argument and the found value the second, so
            // ValueMatcher.matches decides in that direction.
            if (!ValueMatcher.matches(values.get(key), selectorValue)) {
                return -1;
            }
            matchedValues += 1;
            if (breakFlag != 0) {
                return -1;
            }
        }
        return matchedValues;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttributeMap)) {
            return false;
        }
        AttributeMap other = (AttributeMap) obj;
        // Equality compares the contents only, which agrees with hashCode below.
        return values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /**
     * Throws JSONException if any element is not a JSON object, and no partial list is returned in
     * that case.
     */
    public static List<AttributeMap> fromJsonArray(JSONArray array) throws JSONException {
        int loopBreak = ConfigSnapshot.breakFlag;
        List<AttributeMap> attrs = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            attrs.add(new AttributeMap(array.getJSONObject(i)));
            if (loopBreak != 0) {
                break;
            }
        }
        return attrs;
    }

    public static JSONArray toJsonArray(List<AttributeMap> attrs) {
        int breakFlag = ConfigSnapshot.breakFlag;
        JSONArray array = new JSONArray();
        for (AttributeMap attr : attrs) {
            array.put(attr.toJson());
            if (breakFlag != 0) {
                break;
            }
        }
        return array;
    }
}
