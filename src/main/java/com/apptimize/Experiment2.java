package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public interface Experiment2 {
    void writeTo(JSONObject json) throws JSONException;
}
