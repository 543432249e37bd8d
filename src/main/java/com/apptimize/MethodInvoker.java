package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

class MethodInvoker {
    final Object target;
    private final Map<String, Method> methods;

    MethodInvoker(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    Object invoke(String name, Object[] args) throws InvocationTargetException, IllegalAccessException {
        // The name must be a key in methods; exceptions thrown by the method arrive wrapped in
        // InvocationTargetException.
        return methods.get(name).invoke(target, args);
    }
}
