package com.apptimize;

import java.lang.reflect.Method;

class ReflectionUtils {
    static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Walks the superclass chain, so inherited private methods are found. The closest
        // declaring class wins. Interfaces are not searched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
