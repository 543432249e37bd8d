/*
 * Persists only the triggered part of the variant store's state, under the key variant_pending.
 * getValue returns a snapshot with an empty variant map plus the current triggered data and
 * version. setValue parses such a snapshot and puts only its triggered data back into the store,
 * keeping the store's own variants and version.
 */
package com.apptimize;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

class SyncHandler implements ConfigField<JSONObject> {
    private static final String TAG = SyncHandler.class.getSimpleName();

    private final VariantStore store;
    private final AppContext appContext;

    SyncHandler(VariantStore store, AppContext appContext) {
        this.store = store;
        this.appContext = appContext;
    }

    @Override
    public String getKey() {
        return "variant_pending";
    }

    @Override
    public JSONObject getValue() throws JSONException {
        SnapshotState state = store.getState();
        return new SnapshotState(Collections.<Long, StateBundle>emptyMap(), state.getTriggered(), state.getVersion()).toJson();
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            SnapshotState loaded = SnapshotState.fromJson(value, appContext);
            // Holding the store's lock makes reading store.state and replacing it one step for any
            // other code that synchronizes on the store.
            synchronized (store) {
                store.state = new SnapshotState(store.state.getVariants(), loaded.getTriggered(), store.state.getVersion());
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable pending variants", e);
            // A parse failure is logged and reported, and the stored state is left as it was.
            appContext.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
        }
    }

    @Override
    public boolean isCleared() {
        return store.getState().getTriggered().isEmpty();
    }
}
