/*
 * Settings holder with a lock-guarded persisted map and a volatile storage switch.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class Settings {
    private final Map<String, Object> persistedData = new HashMap<String, Object>();
    /**
     * Volatile so a change made by setStorageEnabled is seen by other threads without locking.
     */
    private volatile boolean storageEnabled = true;

    /**
     * Returns a copy taken under the lock, so callers can change it without touching the stored
     * map.
     */
    public synchronized Map<String, Object> getPersistedData() {
        return new HashMap<String, Object>(persistedData);
    }

    public boolean isStorageEnabled() {
        return storageEnabled;
    }

    void setStorageEnabled(boolean enabled) {
        storageEnabled = enabled;
    }
}
