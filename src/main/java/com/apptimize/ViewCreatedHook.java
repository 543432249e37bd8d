/*
 * A call listener that, after a hooked method returns, passes the call's target object and its
 * result, cast to View, to the registry's view-created notification.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewCreatedHook extends Listener {
    final LifecycleObserverRegistry registry;

    ViewCreatedHook(LifecycleObserverRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        // The cast throws ClassCastException if the hooked method returns a non-View.
        LifecycleObserverRegistry.notifyViewCreated(registry, object, (View) result);
    }
}
