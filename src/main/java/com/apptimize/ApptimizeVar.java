/*
 * Declares typed, named variables, each holding a name, two type strings and a default value.
 * Every created instance is recorded in a static registry keyed by name. value() hands the lookup
 * to a static valueOf call, and getVariables returns a snapshot of the registry.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApptimizeVar<T> {
    /**
     * Maps each name to every variable created with it, so creating the same name twice yields a
     * list of two; only the synchronized statics touch it.
     */
    private static final Map<String, List<ApptimizeVar<?>>> registry = new HashMap<String, List<ApptimizeVar<?>>>();

    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    private ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
    }

    public static synchronized <T> ApptimizeVar<T> create(String name, String type, String nestedType, T defaultValue) {
        ApptimizeVar<T> var = new ApptimizeVar<T>(name, type, nestedType, defaultValue);
        List<ApptimizeVar<?>> named = registry.get(name);
        if (named == null) {
            named = new ArrayList<ApptimizeVar<?>>();
            registry.put(name, named);
        }
        named.add(var);
        return var;
    }

    static synchronized Map<String, List<ApptimizeVar<?>>> getVariables() {
        Map<String, List<ApptimizeVar<?>>> copy = new HashMap<String, List<ApptimizeVar<?>>>();
        for (Map.Entry<String, List<ApptimizeVar<?>>> entry : registry.entrySet()) {
            // Copies each list as well as the map, so callers can iterate the result while create
            // keeps appending to the live lists.
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar<?>>(entry.getValue()));
        }
        return copy;
    }

    public T value() {
        return Apptimize.valueOf(this);
    }
}
