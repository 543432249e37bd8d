/*
 * Set of binding names whose value class is Drawable or a subclass, gathered once at construction
 * from every binding in a fresh BindingRegistry.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.util.HashSet;

class AllowedKeySet extends HashSet<String> {
    AllowedKeySet() {
        for (BindingFactory<?, ?, ?> binding : new BindingRegistry().all()) {
            if (Drawable.class.isAssignableFrom(binding.valueClass())) {
                add(binding.getName());
            }
        }
    }
}
