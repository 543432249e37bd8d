/*
 * JSON object that describes one variable: its name, the variable's type and nested type, and its
 * wrapped value, each under a fixed key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableEntry extends JSONObject {
    private static final String[] keys = {"", "", "", ""};

    VariableEntry(PairingConnection manager, ApptimizeVar var, String name, Object value) throws JSONException {
        put(keys[0], name);
        put(keys[1], VarAccessor.getType(var));
        put(keys[2], VarAccessor.getNestedType(var));
        put(keys[3], JSONObject.wrap(value));
    }
}
