package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Defaults {
    public static final Defaults STANDARD = new Defaults(Collections.<String, Object>emptyMap());

    private final Map<String, Object> values;

    Defaults(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Defaults && MapEquality.areEqual(values, ((Defaults) o).values);
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
