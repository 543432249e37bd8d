/*
 * Links a weakly held root view to page contexts. The first bind that finds the view alive creates
 * the ViewObserver and reports the view to the listener. Later binds add the context as a child of
 * that observer. Every bind that reaches the view ends with a change notice to the listener.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashSet;

class Page {
    private final WeakReference<View> root;
    private final ComponentFactory factory;
    private final PageListener listener;
    PageContext context;
    private ViewObserver observer;

    Page(View root, ComponentFactory factory, PageListener listener) {
        this.root = new WeakReference<>(root);
        this.factory = factory;
        this.listener = listener;
    }

    void bind(PageContext context) {
        this.context = context;
        View view = root.get();
        // The context is stored before this check, so a bind after the view has been collected
        // still records the context but notifies no one.
        if (view == null) {
            return;
        }
        if (observer == null) {
            observer = new ViewObserver(view, context, context.position, factory);
            listener.onViewBound(this, view);
        } else {
            observer.addChild(context, context.position);
        }
        listener.onExperimentChanged(this);
    }

    void apply() {
        if (observer != null) {
            observer.reset();
            observer.stop();
        }
    }

    void destroy() {
        if (observer != null) {
            observer.setEnabled(false, new HashSet<Experiment>());
            observer.destroy();
        }
    }
}
