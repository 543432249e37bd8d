package com.apptimize;

import java.lang.reflect.Method;

public interface MethodReplacement {
    /**
     * Given the method, receiver and default value, returns a replacement value.
     */
    Object replace(Method method, Object object, Object defaultValue);
}
