/*
 * A reflective handle to one declared field of a class, checked against an expected type. The
 * Field is looked up the first time get or set is called, then made accessible and cached. Lookup
 * and access failures are rethrown as CheckedFault with the owner and field name.
 */
package com.apptimize;

import java.lang.reflect.Field;

public class FieldRef<S, V> {
    private final Class<S> owner;
    private final Class<V> type;
    private final String name;
    private Field field;

    private FieldRef(Class<S> owner, Class<V> type, String name) {
        this.owner = owner;
        this.type = type;
        this.name = name;
    }

    public static <S, V> FieldRef<S, V> of(Class<S> owner, Class<V> type, String name) {
        return new FieldRef<>(owner, type, name);
    }

    Class<S> owner() {
        return owner;
    }

    /**
     * Synchronized so that threads using the handle for the first time at the same moment resolve
     * and cache the Field only once.
     */
    private synchronized Field field() throws CheckedFault {
        if (field == null) {
            try {
                // getDeclaredField finds only fields declared by owner itself, not inherited ones.
                Field found = owner.getDeclaredField(name);
                // The types must match exactly. A field declared int does not match Integer.class,
                // and a field of a subclass type does not match its supertype.
                if (found.getType() != type) {
                    throw new CheckedFault(owner.getName() + "." + name + " is no " + type.getName());
                }
                found.setAccessible(true);
                field = found;
            } catch (NoSuchFieldException e) {
                // A failed lookup is not cached, so every later call looks up the field again and
                // fails again.
                throw new CheckedFault(owner.getName() + "." + name + ": " + e);
            }
        }
        return field;
    }

    @SuppressWarnings("unchecked")
    V get(S target) throws CheckedFault {
        try {
            // The cast is unchecked, but the field's type was checked at lookup. For primitive
            // fields, get returns the boxed value.
            return (V) field().get(target);
        } catch (IllegalAccessException e) {
            throw new CheckedFault(name + ": " + e);
        }
    }

    void set(S target, V value) throws CheckedFault {
        try {
            field().set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new CheckedFault(name + ": " + e);
        }
    }
}
