package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class Variable {
    final String name;
    final String type;
    final String nestedType;
    final Object value;

    public Variable(String name, String type, String nestedType, Object value) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.value = value;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(Experiment3.NAME, name).put(Experiment3.TYPE, type)
                .putOpt(Experiment3.NESTED, nestedType).putOpt(Experiment3.VALUE, JSONObject.wrap(value));
    }

    static Variable fromJson(JSONObject json) throws JSONException {
        return new Variable(json.getString(Experiment3.NAME), json.getString(Experiment3.TYPE),
                json.has(Experiment3.NESTED) ? json.getString(Experiment3.NESTED) : null,
                JsonUtils.unwrap(json.opt(Experiment3.VALUE)));
    }
}
