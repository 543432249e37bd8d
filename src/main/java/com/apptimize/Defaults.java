package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable map of default values. getLookup returns a new map holding only the entries whose
 * values are strings. STANDARD is the shared empty instance.
 */
public final class Defaults {
    public static final Defaults STANDARD = new Defaults(Collections.<String, Object>emptyMap());

    private final Map<String, Object> values;

    Defaults(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public Map<String, String> getLookup() {
        Map<String, String> lookup = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                lookup.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return lookup;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the two values maps through MapEquality.
        return o instanceof Defaults && MapEquality.areEqual(values, ((Defaults) o).values);
    }

    @Override
    public int hashCode() {
        // Hashes only the key set, so two instances with the same keys but different values share
        // a hash code.
        return values.keySet().hashCode();
    }
}
