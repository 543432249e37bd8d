package com.apptimize;

/**
 * Forced value holding a boxed Integer; neither id nor value is null-checked.
 */
public class IntegerValue extends ForcedValue {
    private final Integer value;

    public IntegerValue(Long id, Integer value) {
        super(id);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
