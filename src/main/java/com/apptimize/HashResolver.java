/*
 * A registry shared by the whole process that hands out increasing long keys for Method objects
 * and looks the methods up again by key.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class HashResolver {
    private static final Map<Long, Method> methods = new ConcurrentHashMap<>();
    private static final AtomicLong nextKey = new AtomicLong(1);

    static long register(Method method) {
        // Keys start at 1 and are never reused, so 0 is never issued. Registering the same method
        // twice gives two keys.
        long key = nextKey.getAndIncrement();
        methods.put(key, method);
        return key;
    }

    static Method resolve(Long key) {
        // An unknown key returns null. A null key throws NullPointerException, because
        // ConcurrentHashMap rejects null keys.
        return methods.get(key);
    }
}
