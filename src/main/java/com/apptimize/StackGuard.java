package com.apptimize;

import java.lang.reflect.Method;

public class StackGuard {

    private final static String skipMethodName;

    // Decodes the method name to skip.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        if (length == 1) {
            mode = 0;
        } else {
            mode = 1;
        }
        String value;
        while (true) {
            if (mode == 0) {
                char[] work = buffer;
                int offset = position;
                while (true) {
                    char ch = work[offset];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 50;
                            break;
                        case 1:
                            key = 111;
                            break;
                        case 2:
                            key = 82;
                            break;
                        case 3:
                            key = 77;
                            break;
                        default:
                            key = 71;
                            break;
                    }
                    work[offset] = (char) (ch ^ key);
                    position++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    offset = limit;
                }
                mode = 1;
                continue;
            }
            if ((limit = limit) <= position) {
                value = new String(buffer).intern();
                int end = limit;
                break;
            }
            mode = 0;
        }
        skipMethodName = value;
    }


    private AppContext appContext;

    public StackGuard(AppContext appContext) {
        this.appContext = appContext;
        stackTraceCache.set(null);
        appContext.addListener(new StackCacheListener(this));
    }

    public boolean isMethodOnStack(Method method) {
        StackTraceElement[] stacktrace;
        if (appContext.isStackCacheEnabled()) {
            if (stackTraceCache.get() == null) {
                stackTraceCache.set(Thread.currentThread().getStackTrace());
            }
            stacktrace = stackTraceCache.get();

            if (Debug.enabled) {
                stacktrace = Thread.currentThread().getStackTrace();
            }
        } else {
            stacktrace = Thread.currentThread().getStackTrace();
        }

        if (method.getName().equals(skipMethodName)) {
            return false;
        }

        String hookManagerClassName = HookManager.class.getName();

        for (StackTraceElement el : stacktrace) {
            if (el.getClassName().equals(hookManagerClassName) && !Debug.enabled) {
                continue;
            }
            if (el.getClassName().equals(method.getDeclaringClass().getName()) &&
                    el.getMethodName().equals(method.getName())) {
                return true;
            }
            if (Debug.enabled) {
                return false;
            }
        }
        return false;
    }

    ThreadLocal<StackTraceElement[]> stackTraceCache = new ThreadLocal<StackTraceElement[]>();

}
