/*
 * Dispatches named calls through a ProxyType's reflective method on its looper thread. The handle
 * registers itself with that thread's session under the type's class name. invoke runs immediately
 * when already on that thread and otherwise queues the call. send only records the event.
 * applyEvent runs an event and returns the stopwatch's elapsed milliseconds.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;

public class ProxyHandle implements MessageHandler {
    static final String tag = ProxyHandle.class.getSimpleName();

    private final MethodInvoker invoker;
    private final ProxyType type;

    ProxyHandle(MethodInvoker invoker, ProxyType type) {
        this.invoker = invoker;
        this.type = type;
        type.thread.session.registerHandler(type.className, this);
    }

    public void invoke(String name, Object... args) {
        if (type.thread.isCurrentThread()) {
            run(name, args);
        } else {
            type.thread.execute(() -> run(name, args));
        }
    }

    public void send(String name, long stamp, Object... args) {
        type.thread.session.recordEvent(type.className, name, stamp, args);
    }

    @Override
    public Stopwatch getStopwatch() {
        return (Stopwatch) invoker.target;
    }

    @Override
    public long applyEvent(String eventName, Object[] args) {
        run(eventName, args);
        return getStopwatch().elapsedMillis();
    }

    private void run(String name, Object[] args) {
        try {
            type.method.invoke(invoker, name, args);
        } catch (InvocationTargetException e) {
            Logger.error(tag, name, e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            Logger.error(tag, name, e);
        }
    }
}
