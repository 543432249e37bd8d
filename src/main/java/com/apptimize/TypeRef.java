/*
 * Describes a value class and converts JSON values to and from it.
 */
package com.apptimize;

import org.json.JSONObject;

public class TypeRef<V> {
    private final Class<V> valueClass;

    TypeRef(Class<V> valueClass) {
        this.valueClass = valueClass;
    }

    public static <V> TypeRef<V> of(Class<V> valueClass) {
        return new TypeRef<>(valueClass);
    }

    public Class<V> getValueClass() {
        return valueClass;
    }

    /**
     * When the target is Integer, Float or Double, a number is first converted to it, so JSON 3.0
     * read as Integer gives 3. Null passes through unchanged, and a value of any other class
     * throws CheckedFault; for example, an Integer read with Long as the target throws.
     */
    V fromJson(Object json) throws CheckedFault {
        Object value = JsonUtils.unwrap(json);
        Class<V> type = getValueClass();
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Integer.class) {
                value = number.intValue();
            } else if (type == Float.class) {
                value = number.floatValue();
            } else if (type == Double.class) {
                value = number.doubleValue();
            }
        }
        if (value != null && !type.isInstance(value)) {
            throw new CheckedFault(value + " is no " + type.getName());
        }
        return type.cast(value);
    }

    Object toJson(V value) {
        // Null becomes JSONObject.NULL, so the value can still be stored in JSON.
        return value == null ? JSONObject.NULL : value;
    }
}
