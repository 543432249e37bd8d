/*
 * Implements WriteTransaction without any storage. Writes, deletes, adds, removes, commit and
 * close do nothing, and reads report an empty store. The Monitor passed in is kept in a field, but
 * no method here uses it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoOpSessionListener implements WriteTransaction {
    final Monitor monitor;

    public NoOpSessionListener(Monitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void commit() {
        //empty
    }

    @Override
    public void close() {
        //empty
    }

    @Override
    public String read(String key) {
        // Returns null for every key, as if nothing had been stored.
        return null;
    }

    @Override
    public List<JSONObject> readAll() {
        // A new empty list is returned on each call, so a caller can change it without affecting
        // later calls.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject readMeta() {
        return null;
    }

    @Override
    public void write(String key, String value) {
    }

    @Override
    public void delete(String key) {
    }

    @Override
    public void add(JSONObject record) {
    }

    @Override
    public void remove(List<JSONObject> records) {
    }
}
