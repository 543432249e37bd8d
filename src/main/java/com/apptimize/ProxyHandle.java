package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyHandle {
    static final String tag = ProxyHandle.class.getSimpleName();

    private final MethodInvoker invoker;
    private final ProxyType type;

    ProxyHandle(MethodInvoker invoker, ProxyType type) {
        this.invoker = invoker;
        this.type = type;
    }

    public void invoke(String name, Object... args) {
        if (type.thread.isCurrentThread()) {
            run(name, args);
        } else {
            type.thread.execute(() -> run(name, args));
        }
    }

    public void send(String name, long stamp, Object... args) {
        SessionManager session = type.thread.session;
        if (session != null && session.isInitialized()) {
            session.recordEvent(type.className, name, stamp, args);
        }
    }

    private void run(String name, Object[] args) {
        for (Method entry : type.entries) {
            try {
                entry.invoke(invoker, name, args);
            } catch (InvocationTargetException e) {
                Logger.error(tag, name, e.getCause());
            } catch (IllegalAccessException | RuntimeException e) {
                Logger.error(tag, name, e);
            }
        }
    }
}
