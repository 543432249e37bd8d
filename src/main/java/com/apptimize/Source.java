/*
 * Abstract base for values resolved from a ClientConfig, identified by a key and a name that
 * toJson writes as one JSON field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Source {
    static final String TAG = Source.class.getSimpleName();

    private final String key;
    private final String name;

    protected Source(String key, String name) {
        this.key = key;
        this.name = name;
    }

    protected String getName() {
        return name;
    }

    public abstract Object resolve(ClientConfig context);

    /**
     * Subclasses may override this; by default no source counts as a version.
     */
    public boolean isVersion(ClientConfig context) {
        return false;
    }

    /**
     * Logs the subclass's simple name and the source name at debug level.
     */
    public void onNullValue() {
        Logger.debug(TAG, getClass().getSimpleName() + " " + name);
    }

    public void toJson(JSONObject json) throws JSONException {
        json.put(key, name);
    }
}
