/*
 * Base for dispatch keys that carry an int version, zero by default, and empty config and tracking
 * lists unless a subclass overrides them. fromJson picks the subclass from the JSON's shape: an
 * object holding the Rootset version key is read as a Rootset, and any other object as a
 * BackendMapping.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DispatchKey {
    private final int version;

    protected DispatchKey() {
        this(0);
    }

    protected DispatchKey(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public List<ConfigSnapshot> getConfigs() {
        return Collections.emptyList();
    }

    public List<AttributeMap> getTrackingItems() {
        return Collections.emptyList();
    }

    public abstract JSONObject toJson() throws JSONException;

    static DispatchKey fromJson(JSONObject json, AppContext appContext) throws JSONException {
        if (json.has(Rootset.VERSION)) {
            return Rootset.fromJson(json, appContext);
        }
        return BackendMapping.fromJson(json);
    }
}
