package com.apptimize;

import java.lang.reflect.Method;

/**
 * Forwards a reflective call with up to eight arguments to the hook manager.
 */
public class ReflectiveInvoker {
    public static Object invoke(Object object, Method method, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        return HookManager.callHooked(object, method, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }
}
