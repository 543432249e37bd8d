/*
 * A condition list stored under the "filter" key. fromJson reads that key and falls back to the
 * shared empty DEFAULT filter when no conditions are read.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter extends ConditionList {
    public static final Filter DEFAULT = new Filter(Collections.<Criterion>emptyList());
    private static final String KEY = "filter";

    public Filter(List<Criterion> conditions) {
        super(conditions, KEY);
    }

    public static Filter fromJson(JSONObject json, AppContext context) throws JSONException {
        List<Criterion> conditions = read(json, KEY, context);
        // A null result from read means the key was absent, so every such config shares the
        // DEFAULT instance.
        return conditions == null ? DEFAULT : new Filter(conditions);
    }
}
