package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Removes the listed classes' frames from any StackTraceElement[] result, in place.
 */
class MethodHook extends Listener {
    private final Set<String> hidden = new HashSet<>(Arrays.asList(HookManager.class.getName(),
            ReflectiveCall.class.getName(), ReflectiveInvoker.class.getName(),
            LongArgInvoker.class.getName(), BuildFlags.class.getName()));

    MethodHook(Object unused) {
    }

    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        // All other results pass through unchanged.
        if (!(result instanceof StackTraceElement[])) {
            return;
        }
        StackTraceElement[] trace = (StackTraceElement[]) result;
        int kept = 0;
        for (StackTraceElement element : trace) {
            // Null frames are dropped along with hidden ones.
            if (element != null && !hidden.contains(element.getClassName())) {
                trace[kept++] = element;
            }
        }
        // The array cannot shrink, so the tail repeats the last kept frame: [A, H, B] becomes [A,
        // B, B]. If every frame is hidden or null, nothing is written.
        for (int i = kept; kept > 0 && i < trace.length; i++) {
            trace[i] = trace[kept - 1];
        }
    }
}
