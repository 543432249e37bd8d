/*
 * Wraps a private shared-preferences file named after this class, always reached through the
 * application context. The plain setters write asynchronously with apply. fetchDeviceId generates
 * a random UUID the first time no id is stored and saves it with a synchronous commit. It then
 * hands the stored or new id to the setter.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();
    private static final String DEVICE_ID = "deviceId";

    static PreferenceStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Synchronized so that two concurrent first calls on one instance can't each generate and
     * store a different id.
     */
    synchronized void fetchDeviceId(Context context, StringReferenceSetter setter) {
        String id = getString(context, DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString(DEVICE_ID, id).commit();
        }
        setter.set(id);
    }
}
