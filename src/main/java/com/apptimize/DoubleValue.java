/*
 * A forced value holding a Double, which may be null, that getValue returns unchanged.
 */
package com.apptimize;

public class DoubleValue extends ForcedValue {
    private final Double value;

    public DoubleValue(Long id, Double value) {
        super(id);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
