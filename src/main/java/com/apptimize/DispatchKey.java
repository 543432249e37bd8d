package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DispatchKey {
    static final String KIND = "kind";

    private final int version;

    protected DispatchKey(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public abstract List<ConfigSnapshot> getConfigs();

    public abstract JSONObject toJson() throws JSONException;

    static DispatchKey fromJson(JSONObject json, AppContext appContext) throws JSONException {
        if (CompositeDispatchKey.KIND_NAME.equals(json.optString(KIND))) {
            return CompositeDispatchKey.fromJson(json);
        }
        return Rootset.fromJson(json, appContext);
    }
}
