/*
 * Resolves a long method hash and forwards the target with eight arguments to
 * HookManager.callHooked.
 */
package com.apptimize;

public class LongArgInvoker {
    public static Object invoke(Object that, long methodHash, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
        return HookManager.callHooked(that, HashResolver.resolve(methodHash), p1, p2, p3, p4, p5, p6, p7, p8);
    }
}
