/*
 * Named, typed value with an optional nested type, converted to and from JSON under the same keys
 * ValueChange uses.
 */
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
        // putOpt leaves out the nested key when nestedType is null, and wrap turns collections and
        // maps into JSON forms.
        return new JSONObject().put(ValueChange.NAME, name).put(ValueChange.TYPE, type)
                .putOpt(ValueChange.NESTED, nestedType).putOpt(ValueChange.VALUE, JSONObject.wrap(value));
    }

    static Variable fromJson(JSONObject json) throws JSONException {
        // A missing nested key reads back as null, matching toJson, and the value is unwrapped
        // from its JSON form.
        return new Variable(json.getString(ValueChange.NAME), json.getString(ValueChange.TYPE),
                json.has(ValueChange.NESTED) ? json.getString(ValueChange.NESTED) : null,
                JsonUtils.unwrap(json.opt(ValueChange.VALUE)));
    }
}
