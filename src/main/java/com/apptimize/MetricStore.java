package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricStore {
    private static final String TAG = MetricStore.class.getSimpleName();
    private static final String KEY = "metric_entries";

    private final EventTracker tracker;
    private final List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

    /**
     * Loads persisted entries during construction.
     */
    public MetricStore(EventTracker tracker, AppContext appContext) {
        this.tracker = tracker;
        load();
    }

    private void load() {
        String stored = tracker.read(KEY);
        if (stored == null) {
            return;
        }
        try {
            // On a parse error, entries read before it are kept and the rest are dropped with a
            // warning.
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                entries.add(JsonUtils.toStringMap(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable entries", e);
        }
    }

    /**
     * Appends, then rewrites the whole stored array, so every send costs time in the total entry
     * count; nothing here removes entries.
     */
    public synchronized void send(JSONObject data) throws JSONException {
        entries.add(JsonUtils.toStringMap(data));
        JSONArray array = new JSONArray();
        for (Map<String, Object> entry : entries) {
            array.put(JsonUtils.toJsonObject(entry));
        }
        tracker.write(KEY, array.toString());
    }

    public synchronized List<Map<String, Object>> getEntries() {
        // Read-only copy of the list; the maps inside are shared.
        return Collections.unmodifiableList(new ArrayList<Map<String, Object>>(entries));
    }
}
