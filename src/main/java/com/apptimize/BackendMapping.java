/*
 * Holds an ordered list of mapping rules and converts it to and from a JSON object whose rules key
 * carries an array, one element per rule in list order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendMapping extends DispatchKey {
    private static final String RULES = "rules";

    private final List<MappingRule> rules;

    public BackendMapping(List<MappingRule> rules) {
        // Copied first and then wrapped, so later changes to the caller's list do not show through
        // and getRules cannot be modified.
        this.rules = Collections.unmodifiableList(new ArrayList<MappingRule>(rules));
    }

    public List<MappingRule> getRules() {
        return rules;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (MappingRule rule : rules) {
            array.put(rule.toJson());
        }
        return new JSONObject().put(RULES, array);
    }

    public static BackendMapping fromJson(JSONObject json) throws JSONException {
        // getJSONArray throws when rules is absent or not an array, so parsing fails instead of
        // producing an empty mapping.
        JSONArray array = json.getJSONArray(RULES);
        List<MappingRule> rules = new ArrayList<MappingRule>();
        for (int i = 0; i < array.length(); i++) {
            rules.add(MappingRule.fromJson(array.getJSONObject(i)));
        }
        return new BackendMapping(rules);
    }
}
