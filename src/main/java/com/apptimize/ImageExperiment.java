package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Style property that writes its value under its key.
 */
public class ImageExperiment implements StyleProperty {
    private final String key;
    private final Object value;

    public ImageExperiment(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // A null value removes the key from json instead of storing it.
        json.put(key, value);
    }
}
