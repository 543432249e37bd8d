package com.apptimize;

import java.lang.reflect.Method;

/**
 * Holds the pieces a ProxyHandle needs. All fields are final.
 */
class ProxyType {
    final String className;
    final Method method;
    final LooperThread thread;

    ProxyType(String className, Method method, LooperThread thread) {
        this.className = className;
        this.method = method;
        this.thread = thread;
    }
}
