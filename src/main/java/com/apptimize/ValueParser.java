/*
 * Parses a string into a typed value and may fail with JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface ValueParser<T> {
    T parse(String value) throws JSONException;
}
