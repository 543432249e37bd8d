/*
 * Creates view observers and gives them access to one dispatcher, action runner and binding
 * registry. Each factory builds its own runner and registry once, and every observer it creates
 * can reach them through the getters. createObserver starts the observer before returning it.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewStub;

public class ComponentFactory {
    private final Dispatcher dispatcher;
    private final ActionRunner runner = new ActionRunner();
    private final BindingRegistry registry = new BindingRegistry();

    public ComponentFactory(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Null views and ViewStub placeholders are refused, so no observer is built for them.
     */
    public boolean canObserve(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    public ExperimentHost createObserver(View view, ViewObserver parent, int index) {
        ViewObserver observer = new ViewObserver(view, parent, index, this);
        observer.start();
        return observer;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public ActionRunner getRunner() {
        return runner;
    }

    public BindingRegistry getRegistry() {
        return registry;
    }
}
