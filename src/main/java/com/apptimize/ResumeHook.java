/*
 * Listener whose onCall passes the receiving object to the registry's notifyResumed.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ResumeHook extends Listener {
    final LifecycleObserverRegistry registry;

    ResumeHook(LifecycleObserverRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        registry.notifyResumed(object);
    }
}
