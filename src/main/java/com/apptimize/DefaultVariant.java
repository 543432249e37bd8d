package com.apptimize;

/**
 * A value change whose value is always null and whose type is fixed at construction; the
 * superclass receives true and two nulls.
 */
public class DefaultVariant extends ValueChange {
    private final String type;

    public DefaultVariant(String name, String type) {
        super(name, true, null, null);
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return null;
    }
}
