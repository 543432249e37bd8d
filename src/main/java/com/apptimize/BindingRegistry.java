/*
 * Keeps an ordered list of binding factories and answers queries against it. It can describe every
 * applicable property of a view, find a binding by name for a view, or find a named binding that
 * is also a ComponentConverter. Registration through the registrar runs during construction,
 * before any caller can use the instance.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BindingRegistry {
    private static final String TAG = BindingRegistry.class.getSimpleName();

    private final List<BindingFactory<?, ?, ?>> bindings = new ArrayList<>();

    public BindingRegistry() {
        CheckedBindingRegistrar.register(this);
    }

    public void registerBinding(BindingFactory<?, ?, ?> binding) {
        bindings.add(binding);
    }

    List<BindingFactory<?, ?, ?>> all() {
        return bindings;
    }

    public JSONArray describeProperties(View view) {
        JSONArray properties = new JSONArray();
        for (BindingFactory<?, ?, ?> binding : bindings) {
            if (binding.appliesTo(view)) {
                try {
                    properties.put(binding.toJson(view));
                } catch (CheckedFault | JSONException e) {
                    Logger.debug(TAG, "Cannot read " + binding.getName(), e);
                }
            }
        }
        return properties;
    }

    public BindingFactory<?, ?, ?> findBinding(View view, String name) {
        // The first match in registration order wins; the result is null when no binding has that
        // name and also applies to the view.
        for (BindingFactory<?, ?, ?> binding : bindings) {
            if (binding.getName().equals(name) && binding.appliesTo(view)) {
                return binding;
            }
        }
        return null;
    }

    public ComponentConverter<?, ?> find(String name) {
        for (BindingFactory<?, ?, ?> binding : bindings) {
            if (binding.getName().equals(name) && binding instanceof ComponentConverter) {
                return (ComponentConverter<?, ?>) binding;
            }
        }
        return null;
    }
}
