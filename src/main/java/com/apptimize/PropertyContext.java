/*
 * Reads view properties by key through registry bindings and changes them through apply. apply
 * writes only when the new value differs by JSON equality. On a binding's first change it saves
 * the replaced value in the overrides map, and get then returns that saved original instead of the
 * live value.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class PropertyContext implements ValueLookup {
    final BindingRegistry registry;
    final View view;
    private final Map<BindingFactory<?, ?, ?>, Object> overrides;

    public PropertyContext(BindingRegistry registry, View view, Map<BindingFactory<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object get(String key) {
        BindingFactory<?, ?, ?> binding = registry.findBinding(view, key);
        if (binding == null) {
            return null;
        }
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.getValue(view);
        } catch (CheckedFault | JSONException e) {
            return null;
        }
    }

    void apply(BindingFactory<?, ?, ?> binding, Object value) throws CheckedFault, JSONException {
        Object current = binding.getValue(view);
        if (!JsonUtils.jsonEquals(current, value)) {
            if (!overrides.containsKey(binding)) {
                overrides.put(binding, current);
            }
            binding.setValue(view, value);
        }
    }
}
