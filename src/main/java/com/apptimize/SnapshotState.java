/*
 * Immutable snapshot of variant bundles keyed by id, an ordered list of triggered bundles and a
 * version number, with JSON round-tripping. The constructor copies its inputs, so the getters
 * return read-only views that later changes to the source collections cannot affect. toJson and
 * fromJson use the same three fields, with variant ids written as string keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotState {
    private final Map<Long, StateBundle> variants;
    private final List<StateBundle> triggered;
    private final long version;

    public SnapshotState() {
        // An empty snapshot has version 0.
        this(new HashMap<Long, StateBundle>(), new ArrayList<StateBundle>(), 0L);
    }

    public SnapshotState(Map<Long, StateBundle> variants, List<StateBundle> triggered, long version) {
        // The copy comes before wrapping; wrapping alone would still reflect later changes to the
        // caller's map.
        this.variants = Collections.unmodifiableMap(new HashMap<Long, StateBundle>(variants));
        this.triggered = Collections.unmodifiableList(new ArrayList<StateBundle>(triggered));
        this.version = version;
    }

    /**
     * The returned map is unmodifiable, so put on it throws UnsupportedOperationException.
     */
    public Map<Long, StateBundle> getVariants() {
        return variants;
    }

    public List<StateBundle> getTriggered() {
        return triggered;
    }

    public long getVersion() {
        return version;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject variantsJson = new JSONObject();
        for (Map.Entry<Long, StateBundle> entry : variants.entrySet()) {
            // JSON object keys must be strings, so id 42 is written as "42".
            variantsJson.put(entry.getKey().toString(), entry.getValue().toJson());
        }
        JSONArray triggeredJson = new JSONArray();
        for (StateBundle bundle : triggered) {
            triggeredJson.put(bundle.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("variants", variantsJson);
        json.put("triggered", triggeredJson);
        json.put("version", version);
        return json;
    }

    public static SnapshotState fromJson(JSONObject json, AppContext appContext) throws JSONException {
        Map<Long, StateBundle> variants = new HashMap<Long, StateBundle>();
        JSONObject variantsJson = json.getJSONObject("variants");
        Iterator<String> keys = variantsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Long.valueOf reverses the key form written by toJson, turning "42" back into 42; a
            // non-numeric key throws NumberFormatException.
            variants.put(Long.valueOf(key), StateBundle.fromJson(variantsJson.getJSONObject(key), appContext));
        }
        List<StateBundle> triggered = new ArrayList<StateBundle>();
        JSONArray triggeredJson = json.getJSONArray("triggered");
        // Array order is kept, so triggered bundles come back in the order toJson wrote them.
        for (int i = 0; i < triggeredJson.length(); i++) {
            triggered.add(StateBundle.fromJson(triggeredJson.getJSONObject(i), appContext));
        }
        // If any of the three fields is missing, the get calls throw JSONException.
        return new SnapshotState(variants, triggered, json.getLong("version"));
    }
}
