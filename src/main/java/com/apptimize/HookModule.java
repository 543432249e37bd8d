package com.apptimize;

import java.lang.reflect.Method;

/**
 * Contract for installing method hooks, checking them and hooking single methods.
 */
interface HookModule {
    boolean install(boolean insiderMode);

    boolean verify();

    void hook(Method method, int argCount, boolean isStatic);
}
