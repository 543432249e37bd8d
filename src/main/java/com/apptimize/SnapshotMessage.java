/*
 * Message carrying a config snapshot, convertible to and from JSON. toJson tags the object with
 * this class's simple name under KIND and nests the snapshot's JSON, and fromJson reads that
 * nested object back.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotMessage extends MessageBuilder {
    private static final String SNAPSHOT = "snapshot";

    private final ConfigSnapshot snapshot;

    public SnapshotMessage(ConfigSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public ConfigSnapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public void collectStyles(List styles) {
        // Adds the snapshot itself to the caller's raw list.
        styles.add(snapshot);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KIND, SnapshotMessage.class.getSimpleName());
        json.put(SNAPSHOT, snapshot.toJson());
        return json;
    }

    static SnapshotMessage fromJson(JSONObject json) throws JSONException {
        // Throws JSONException when the snapshot field is missing or not an object; the KIND tag
        // is not checked here.
        return new SnapshotMessage(ConfigSnapshot.fromJson(json.getJSONObject(SNAPSHOT)));
    }
}
