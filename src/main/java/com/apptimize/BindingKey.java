/*
 * Named key for a binding that serializes a raw value together with its name into a small JSON
 * object; STATE is a predefined Boolean key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingKey<T> {
    public static int controlFlag;
    public static int flag;

    public static final BindingKey<Boolean> STATE = new BindingKey<>("", Boolean.class);

    private final String name;

    BindingKey(String name, Class<T> valueClass) {
        this.name = name;
    }

    protected JSONObject serialize(String rawValue) throws JSONException {
        return new JSONObject().put("", name).put("", rawValue);
    }
}
