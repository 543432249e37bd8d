package com.apptimize;

public class IntegerConverter implements ValueConverter<Integer, IntegerValue> {
    @Override // com.apptimize.ValueConverter
    public IntegerValue wrap(Integer num) {
        return new IntegerValue(null, num);
    }

    @Override // com.apptimize.ValueConverter
    public Integer unwrap(IntegerValue value) {
        return value.getValue();
    }

    @Override // com.apptimize.ValueConverter
    public Class<Integer> getRawType() {
        return Integer.class;
    }

    @Override // com.apptimize.ValueConverter
    public Class<IntegerValue> getWrappedType() {
        return IntegerValue.class;
    }
}
