/*
 * ForcedValue that carries a fixed string value alongside the id passed to its superclass.
 */
package com.apptimize;

public class BaseValue extends ForcedValue {
    private final String value;

    public BaseValue(Long id, String value) {
        super(id);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
