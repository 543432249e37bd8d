/*
 * Collects named reflective methods for a target, then builds a proxy handle whose generated type
 * routes calls through a MethodInvoker that holds the target and the method table. Callers chain
 * registerMethod calls before calling createProxy.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyFactory<H extends ProxyHandle, T> {
    private Map<String, Method> methods;
    private Object target;

    public ProxyFactory(T target) {
        this.methods = new HashMap<String, Method>();
        this.target = target;
    }

    public ProxyFactory<H, T> registerMethod(String name, Method method) {
        // Access checks are lifted at registration, so private methods can be invoked later.
        // Registering a name again replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    @SuppressWarnings("unchecked")
    public H createProxy(LooperThread dispatcher) {
        try {
            MethodInvoker invoker = new MethodInvoker(target, methods);

            ProxyBuilder builder = new ProxyBuilder(invoker);
            // The generated class name is the target's class name plus a fixed suffix. One method
            // is bound to a MethodInvoker method that takes a String and an Object array.
            ProxyType type = builder
                    .setClassName(target.getClass().getName() + messages[1])
                    .addMethod(messages[2], MethodInvoker.class.getDeclaredMethod("", String.class, Object[].class))
                    .build(dispatcher);

            // The result is always a plain ProxyHandle, cast to H without a check.
            return (H) new ProxyHandle(invoker, type);

        } catch (NoSuchMethodException e) {
            // A failed method lookup is logged and reported as a null return, so callers must
            // handle null.
            Logger.error(ProxyHandle.tag, messages[0], e);
            return null;
        }
    }

    private static final String[] messages = {decode(""), decode(""), decode("")};

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0: return 14;
            case 1: return 28;
            case 2: return 102;
            case 3: return 40;
            default: return 71;
        }
    }
}
