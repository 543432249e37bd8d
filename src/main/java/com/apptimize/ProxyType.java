package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;

class ProxyType {
    final String className;
    final List<Method> entries;
    final LooperThread thread;

    ProxyType(String className, List<Method> entries, LooperThread thread) {
        this.className = className;
        this.entries = entries;
        this.thread = thread;
    }
}
