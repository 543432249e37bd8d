package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class MappingRule {
    private final String name;
    private final ForcedValue value;

    public MappingRule(String name, ForcedValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ForcedValue getValue() {
        return value;
    }

    JSONObject toJson() throws JSONException {
        // putOpt skips a null value, so a rule without a value writes only its name.
        return new JSONObject().put(ValueChange.NAME, name).putOpt(ValueChange.VALUE, value == null ? null : value.toJson());
    }

    static MappingRule fromJson(JSONObject json) throws JSONException {
        JSONObject value = json.optJSONObject(ValueChange.VALUE);
        // A missing or non-object value becomes null; a missing name throws JSONException.
        return new MappingRule(json.getString(ValueChange.NAME), value == null ? null : ForcedValue.fromJson(value));
    }
}
