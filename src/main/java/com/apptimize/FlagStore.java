/*
 * Keeps the latest ConfigState in memory and mirrors it to the tracker's key-value storage under
 * one key. The constructor loads any stored state and treats missing or unreadable JSON as null.
 * update and save replace the state and write it at once, and commit writes the current state
 * again. A temporary store erases the stored copy on flush but keeps the state in memory.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class FlagStore {
    private static final String TAG = FlagStore.class.getSimpleName();
    private static final String KEY = "config_state";

    private final EventTracker tracker;
    private final AppContext appContext;
    private final boolean temporary;
    private ConfigState latest;

    public FlagStore(EventTracker tracker, AppContext appContext, boolean temporary) {
        this.tracker = tracker;
        this.appContext = appContext;
        this.temporary = temporary;
        // Reads storage in the constructor, so creating a store performs a database read.
        this.latest = read();
    }

    private ConfigState read() {
        String stored = tracker.read(KEY);
        if (stored == null) {
            return null;
        }
        try {
            return ConfigState.fromJson(new JSONObject(stored), appContext);
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable stored config", e);
            return null;
        }
    }

    private void write(ConfigState state) {
        String value = null;
        // A null state stays null and is written that way, which makes the tracker delete the key.
        if (state != null) {
            try {
                value = state.toJson().toString();
            } catch (JSONException e) {
                Logger.warn(TAG, "config not stored", e);
                appContext.getErrorReporter().report(ErrorCode.SERIALIZATION, e);
                // On a serialization error nothing is written, so the previously stored state
                // remains.
                return;
            }
        }
        tracker.write(KEY, value);
    }

    public synchronized ConfigState getLatest() {
        return latest;
    }

    public ConfigState load() {
        // An alias for getLatest; it does not read storage again.
        return getLatest();
    }

    public synchronized void update(ConfigState state) {
        latest = state;
        write(state);
    }

    public void save(ConfigState state) {
        update(state);
    }

    public synchronized void flush() {
        if (temporary) {
            // Only temporary stores delete the saved state here. latest is untouched, so getLatest
            // still returns it.
            write(null);
        }
    }

    public synchronized void commit() {
        // A null latest is skipped, so commit never deletes the stored copy.
        if (latest != null) {
            write(latest);
        }
    }
}
