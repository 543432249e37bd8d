/*
 * Listener that, after a hooked call, tells the registry the receiving object has started; the
 * method, arguments and result are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

class StartHook extends Listener {
    final LifecycleObserverRegistry registry;

    StartHook(LifecycleObserverRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        registry.notifyStarted(object);
    }
}
