package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class ProxyBuilder {
    private final MethodInvoker invoker;
    private final List<Method> entries = new ArrayList<Method>();
    private String className;

    ProxyBuilder(MethodInvoker invoker) {
        this.invoker = invoker;
    }

    ProxyBuilder setClassName(String name) {
        this.className = name;
        return this;
    }

    ProxyBuilder addMethod(String name, Method method) {
        if (!method.getDeclaringClass().isInstance(invoker)) {
            throw new IllegalArgumentException(name);
        }
        method.setAccessible(true);
        entries.add(method);
        return this;
    }

    ProxyType build(LooperThread thread) {
        return new ProxyType(className, entries, thread);
    }
}
