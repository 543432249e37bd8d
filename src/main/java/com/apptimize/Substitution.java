/*
 * Gathers style changes into one JSON object keyed by property and applies them to the context's
 * view. The constructor lets each change write its entries, logging and skipping any that throw.
 * apply then looks up a binding for each key in the context's registry and passes the stored value
 * to the context.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Substitution {
    private static final String TAG = Substitution.class.getSimpleName();

    private final PropertyContext context;
    private final JSONObject values = new JSONObject();

    Substitution(PropertyContext context, List<StyleProperty> changes) {
        this.context = context;
        for (StyleProperty change : changes) {
            try {
                // If two changes write the same key, the later value replaces the earlier one.
                change.writeTo(values);
            } catch (Exception e) {
                Logger.warn(TAG, "Unreadable change " + change, e);
            }
        }
    }

    public Runnable applyAllAction() {
        return () -> apply(null);
    }

    /**
     * A null argument applies every key that has a binding; otherwise only the key whose binding
     * is that same instance (compared by identity) is applied.
     */
    void apply(BindingFactory<?, ?, ?> only) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            BindingFactory<?, ?, ?> binding = context.registry.findBinding(context.view, key);
            if (binding == null) {
                Logger.debug(TAG, "No property " + key + " on " + context.view.getClass().getName());
            } else if (only == null || only == binding) {
                try {
                    context.apply(binding, values.get(key));
                } catch (CheckedFault | JSONException e) {
                    Logger.warn(TAG, "Cannot set " + key, e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
