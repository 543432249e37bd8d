/*
 * Contract for a change that writes its own entries into a JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public interface StyleProperty {
    void writeTo(JSONObject json) throws JSONException;
}
