package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter {
    public static final Filter DEFAULT = new Filter(Collections.<Criterion>emptyList());
    private static final String KEY = "filter";

    private final List<Criterion> conditions;

    public Filter(List<Criterion> conditions) {
        this.conditions = Collections.unmodifiableList(new ArrayList<Criterion>(conditions));
    }

    public List<Criterion> getConditions() {
        return conditions;
    }

    public void writeTo(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(KEY, Criterion.toJsonArray(conditions));
        }
    }

    public static Filter fromJson(JSONObject json, AppContext context) throws JSONException {
        JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        List<Criterion> conditions = new ArrayList<Criterion>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(Criterion.fromJson(array.getJSONObject(i), context));
        }
        return new Filter(conditions);
    }
}
