package com.apptimize;

import org.json.JSONException;

/**
 * Turns a value of type S, whose class getValueType reports, into a T.
 */
public interface Decoder<S, T> {
    Class<S> getValueType();

    T accept(S value) throws JSONException, CheckedFault;
}
