package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

class JsonArrayParser implements ValueParser<JSONArray> {
    @Override
    public JSONArray parse(String value) throws JSONException {
        // Throws JSONException when the text is not a JSON array.
        return new JSONArray(value);
    }
}
