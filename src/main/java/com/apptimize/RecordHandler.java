/*
 * Exposes the variant part of a VariantStore's snapshot state as the config field variant_records.
 * Reading builds JSON from the current variants and version with an empty triggered list. Writing
 * parses such JSON and swaps in its variants and version, while keeping the store's existing
 * triggered bundles. The swap happens under the store's lock.
 */
package com.apptimize;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

class RecordHandler implements ConfigField<JSONObject> {
    private static final String TAG = RecordHandler.class.getSimpleName();

    private final VariantStore store;
    private final AppContext appContext;

    RecordHandler(VariantStore store, AppContext appContext) {
        this.store = store;
        this.appContext = appContext;
    }

    @Override
    public String getKey() {
        return "variant_records";
    }

    @Override
    public JSONObject getValue() throws JSONException {
        SnapshotState state = store.getState();
        return new SnapshotState(state.getVariants(), Collections.<StateBundle>emptyList(), state.getVersion()).toJson();
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            SnapshotState loaded = SnapshotState.fromJson(value, appContext);
            synchronized (store) {
                store.state = new SnapshotState(loaded.getVariants(), store.state.getTriggered(), loaded.getVersion());
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable variant records", e);
            appContext.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
        }
    }

    @Override
    public boolean isCleared() {
        return false;
    }
}
