/*
 * Keeps a map of segment flags, loaded from the tracker on construction and written back when it
 * changes. update evaluates each segment's criteria against the client config and replaces the
 * whole map, while getSegments hands out a read-only copy.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VariableStore {
    private static final String TAG = VariableStore.class.getSimpleName();
    private static final String KEY = "segment_flags";

    private final EventTracker tracker;
    private Map<String, Boolean> segments = new HashMap<String, Boolean>();

    public VariableStore(EventTracker tracker, AppContext appContext) {
        this.tracker = tracker;
        String stored = tracker.read(KEY);
        if (stored != null) {
            try {
                // On unreadable JSON the map stays empty and construction still succeeds.
                segments = JsonUtils.toTypedMap(new JSONObject(stored), Boolean.class);
            } catch (JSONException e) {
                Logger.warn(TAG, "unreadable segments", e);
            }
        }
    }

    public synchronized Map<String, Boolean> getSegments() {
        return Collections.unmodifiableMap(new HashMap<String, Boolean>(segments));
    }

    public synchronized void update(Map<String, List<Criterion>> redirects, ClientConfig config) {
        Map<String, Boolean> flags = new HashMap<String, Boolean>();
        for (Map.Entry<String, List<Criterion>> redirect : redirects.entrySet()) {
            boolean matched = true;
            // A segment is true only when every criterion returns Boolean.TRUE, so a null or false
            // result makes it false and an empty list gives true; &= does not short-circuit, so
            // every criterion is evaluated.
            for (Criterion criterion : redirect.getValue()) {
                matched &= Boolean.TRUE.equals(criterion.evaluate(config));
            }
            flags.put(redirect.getKey(), matched);
        }
        // When the result equals the stored map, nothing is written.
        if (flags.equals(segments)) {
            return;
        }
        segments = flags;
        tracker.write(KEY, new JSONObject(flags).toString());
    }
}
