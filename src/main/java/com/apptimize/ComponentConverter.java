package com.apptimize;

/**
 * Turns a component of the class reported by componentType into a value of type V.
 */
public interface ComponentConverter<V, E extends ComponentBase> {
    Class<E> componentType();

    V convert(E component);
}
