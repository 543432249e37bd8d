/*
 * Holds a list of variables and converts it to and from a JSON object that has a variables array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariableValue {
    private static final String VARIABLES = "variables";

    final Definition definition;

    public VariableValue(List<Variable> variables) {
        this.definition = new Definition(variables);
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Variables are written in list order, so fromJson restores the same order.
        for (Variable variable : definition.variables) {
            array.put(variable.toJson());
        }
        return new JSONObject().put(VARIABLES, array);
    }

    static VariableValue fromJson(JSONObject json) throws JSONException {
        // A missing variables array throws JSONException.
        JSONArray array = json.getJSONArray(VARIABLES);
        List<Variable> variables = new ArrayList<Variable>();
        for (int i = 0; i < array.length(); i++) {
            variables.add(Variable.fromJson(array.getJSONObject(i)));
        }
        return new VariableValue(variables);
    }

    static final class Definition {
        final List<Variable> variables;

        Definition(List<Variable> variables) {
            // Copies the list and makes it read-only, so later changes to the caller's list don't
            // show here and holders can't modify it.
            this.variables = Collections.unmodifiableList(new ArrayList<Variable>(variables));
        }
    }
}
