package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonObjectParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(String value) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        return new JSONObject(value);
    }
}
