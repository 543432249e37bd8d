/*
 * Read-only key-to-value lookup over a copy of the given map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ValueProvider {
    private final Map<String, Object> values;

    public ValueProvider(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Returns null both for a missing key and for a key mapped to null; hasKey tells the two
     * apart.
     */
    public Object getValue(String key) {
        return values.get(key);
    }
}
