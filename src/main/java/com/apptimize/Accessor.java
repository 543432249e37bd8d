package com.apptimize;

import java.lang.reflect.Method;

public interface Accessor<T, V> {
    public Class<V> getValueType();

    public void setValue(V obj, T value);
    public T getValue(V obj);

    public Method getMethod() throws NoSuchMethodException;
}
