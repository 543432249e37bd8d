/*
 * Hook module that forwards install, verify and hook to static methods of a given class, looked up
 * reflectively by the names in the strings array. hook first registers the method with
 * HashResolver and passes the long key it returns along. Any reflective failure is reported and
 * yields null, which makes install and verify return false.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ClassHandler implements HookModule {
    private static final String[] strings = {"", "", "", ""};

    final Class<?> moduleClass;
    final AppContext appContext;

    ClassHandler(Class<?> moduleClass, AppContext appContext) {
        this.moduleClass = moduleClass;
        this.appContext = appContext;
    }

    @Override
    public boolean install(boolean insiderMode) {
        return Boolean.TRUE.equals(call(strings[0], new Class<?>[]{boolean.class}, insiderMode));
    }

    @Override
    public boolean verify() {
        return Boolean.TRUE.equals(call(strings[1], new Class<?>[0]));
    }

    @Override
    public void hook(Method method, int argCount, boolean isStatic) {
        long key = HashResolver.register(method);
        call(strings[2], new Class<?>[]{Method.class, long.class, int.class, boolean.class}, method, key, argCount, isStatic);
    }

    Object call(String name, Class<?>[] types, Object... args) {
        try {
            // invoke with a null receiver calls a static method, and reflection unboxes the boxed
            // arguments to match the primitive parameter types.
            return moduleClass.getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            appContext.getErrorReporter().report(strings[3], name, Utils.stackTraceToString(e));
            return null;
        }
    }
}
