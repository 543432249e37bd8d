/*
 * Keeps the current Defaults, rebuilding them whenever new records arrive, while the fixed
 * overrides always win.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsStore {
    private static final String TAG = SettingsStore.class.getSimpleName();

    private final Map<String, Object> overrides;
    private Defaults current;

    public SettingsStore(AppContext appContext, Map<String, ?> overrides) {
        // Copied so later changes to the caller's map have no effect; null means no overrides.
        this.overrides = overrides == null ? new HashMap<String, Object>() : new HashMap<String, Object>(overrides);
        this.current = new Defaults(this.overrides);
    }

    public synchronized Defaults now() {
        return current;
    }

    public synchronized void accept(List<Map<String, Object>> records) {
        Map<String, Object> values = new HashMap<String, Object>();
        // Later records overwrite earlier ones, then overrides are applied on top: records
        // [{a:1},{a:2,b:3}] with overrides {b:9} give {a:2,b:9}.
        for (Map<String, Object> record : records) {
            values.putAll(record);
        }
        values.putAll(overrides);
        current = new Defaults(values);
        Logger.verbose(TAG, "settings: " + values.keySet());
    }
}
