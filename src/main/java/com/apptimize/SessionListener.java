/*
 * Interface for reading stored data by key, as a list of JSON objects, as one metadata object and
 * as a count, together with commit and close.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SessionListener {
    String read(String key);

    List<JSONObject> readAll();

    JSONObject readMeta();

    int count();

    void commit();

    void close();
}
