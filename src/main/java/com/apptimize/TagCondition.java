/*
 * Style property that writes its title into a JSON object under its label, replacing any value
 * already stored there.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class TagCondition implements StyleProperty {
    private final String label;
    private final String title;

    public TagCondition(String label, String title) {
        this.label = label;
        this.title = title;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(label, title);
    }
}
