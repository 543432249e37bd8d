package com.apptimize;

import java.lang.reflect.Method;

/**
 * Listener that passes the call's target object to the registry's create notification on each
 * onCall; the method, arguments and result are ignored.
 */
class CreateHook extends Listener {
    final LifecycleObserverRegistry registry;

    CreateHook(LifecycleObserverRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        LifecycleObserverRegistry.notifyCreate(registry, object);
    }
}
