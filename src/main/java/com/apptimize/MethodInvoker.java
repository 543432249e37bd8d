package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

class MethodInvoker {
    private final Object target;
    private final Map<String, Method> methods;

    MethodInvoker(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    Object invoke(String name, Object[] args) throws InvocationTargetException, IllegalAccessException {
        Method method = methods.get(name);
        if (method == null) {
            throw new IllegalArgumentException(name);
        }
        return method.invoke(target, args);
    }
}
