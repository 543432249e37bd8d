/*
 * Write operations of a storage transaction on string keys and JSON records. The commit and close
 * calls used by the tests are inherited through SessionListener.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface WriteTransaction extends SessionListener {
    void write(String key, String value);

    void delete(String key);

    void add(JSONObject record);

    void remove(List<JSONObject> records);
}
