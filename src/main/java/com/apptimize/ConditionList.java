/*
 * Holds a read-only list of criteria that is read from and written to a JSON array under the
 * "trigger" key. fromJson returns the shared empty DEFAULT when the key is absent, and writeTo
 * leaves the key out when the list is empty, so an empty list and a missing key map to each other.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionList {
    public static final ConditionList DEFAULT = new ConditionList(Collections.<Criterion>emptyList());
    private static final String KEY = "trigger";

    private final List<Criterion> conditions;
    private final String key;

    public ConditionList(List<Criterion> conditions) {
        this(conditions, KEY);
    }

    ConditionList(List<Criterion> conditions, String key) {
        // Copied before wrapping, so later changes to the caller's list do not reach this
        // instance.
        this.conditions = Collections.unmodifiableList(new ArrayList<Criterion>(conditions));
        this.key = key;
    }

    public List<Criterion> getConditions() {
        return conditions;
    }

    public void writeTo(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(key, Criterion.toJsonArray(conditions));
        }
    }

    public static ConditionList fromJson(JSONObject json, AppContext context) throws JSONException {
        List<Criterion> conditions = read(json, KEY, context);
        return conditions == null ? DEFAULT : new ConditionList(conditions);
    }

    static List<Criterion> read(JSONObject json, String key, AppContext context) throws JSONException {
        // optJSONArray gives null both when the key is missing and when its value is not an array,
        // and the caller sees null in either case rather than an empty list.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<Criterion> conditions = new ArrayList<Criterion>();
        for (int i = 0; i < array.length(); i++) {
            // Every element must be a JSON object; otherwise getJSONObject throws JSONException
            // and the whole read fails.
            conditions.add(Criterion.fromJson(array.getJSONObject(i), context));
        }
        return conditions;
    }
}
