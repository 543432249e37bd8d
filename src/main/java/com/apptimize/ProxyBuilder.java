/*
 * Collects a class name and one reflective method, made accessible, then builds a ProxyType tied
 * to a looper thread. Calling addMethod again replaces the earlier method.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ProxyBuilder {
    private String className;
    private Method method;

    ProxyBuilder(MethodInvoker invoker) {
    }

    ProxyBuilder setClassName(String name) {
        this.className = name;
        return this;
    }

    ProxyBuilder addMethod(String name, Method method) {
        method.setAccessible(true);
        this.method = method;
        return this;
    }

    ProxyType build(LooperThread thread) {
        return new ProxyType(className, method, thread);
    }
}
