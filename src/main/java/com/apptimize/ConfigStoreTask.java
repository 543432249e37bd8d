/*
 * Runnable that flushes a config store and logs a JSONException from the flush instead of letting
 * it leave run(); other exceptions still propagate.
 */
package com.apptimize;

import org.json.JSONException;

class ConfigStoreTask implements Runnable {
    private static final String TAG = ConfigStoreTask.class.getSimpleName();

    final ConfigStore store;

    ConfigStoreTask(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            store.flush();
        } catch (JSONException e) {
            Logger.error(TAG, "flush failed", e);
        }
    }
}
