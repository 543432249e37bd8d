/*
 * Listener that runs after a hooked method call and passes the call's target object, plus its
 * first argument cast to Activity, to the lifecycle observer registry.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityHook extends Listener {
    final LifecycleObserverRegistry registry;

    ActivityHook(LifecycleObserverRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        // Requires args to have at least one element whose runtime type is Activity, or this
        // throws.
        LifecycleObserverRegistry.notifyActivity(registry, object, (Activity) args[0]);
    }
}
