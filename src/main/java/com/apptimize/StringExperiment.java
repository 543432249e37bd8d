/*
 * Value change that carries its own type name, an optional nested value type and an arbitrary
 * value, each returned as given. toJson extends the parent's JSON with the nested type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringExperiment extends ValueChange {
    private final String type;
    private final String nestedValueType;
    private final Object value;

    public StringExperiment(String name, String type, String nestedValueType, Object value, boolean overridden,
            ConditionList trigger, Filter filter) {
        super(name, overridden, trigger, filter);
        this.type = type;
        this.nestedValueType = nestedValueType;
        this.value = value;
    }

    @Override
    public String getType() {
        return type;
    }

    public String getNestedValueType() {
        return nestedValueType;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // putOpt skips a null nested type, so the NESTED key appears only when one was given.
        return super.toJson().putOpt(NESTED, nestedValueType);
    }
}
