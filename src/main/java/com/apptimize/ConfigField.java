package com.apptimize;

import org.json.JSONException;

/**
 * A keyed value that can be read, replaced and checked for being cleared.
 */
public interface ConfigField<T> {
    String getKey();

    T getValue() throws JSONException;

    void setValue(T value);

    boolean isCleared();
}
