/*
 * Converts between Integer and IntegerValue: wrap builds an IntegerValue with a null first
 * argument, unwrap reads getValue, and the two getters report both class types.
 */
package com.apptimize;

public class IntegerConverter implements ValueConverter<Integer, IntegerValue> {
    @Override
    public IntegerValue wrap(Integer num) {
        return new IntegerValue(null, num);
    }

    @Override
    public Integer unwrap(IntegerValue value) {
        return value.getValue();
    }

    @Override
    public Class<Integer> getRawType() {
        return Integer.class;
    }

    @Override
    public Class<IntegerValue> getWrappedType() {
        return IntegerValue.class;
    }
}
