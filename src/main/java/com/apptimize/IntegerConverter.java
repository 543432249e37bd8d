package com.apptimize;

public class IntegerConverter implements ValueConverter<Integer, NumericValue> {
    @Override // com.apptimize.ValueConverter
    public NumericValue wrap(Integer num) {
        return new NumericValue(null, num);
    }

    @Override // com.apptimize.ValueConverter
    public Integer unwrap(NumericValue value) {
        return value.getValue();
    }

    @Override // com.apptimize.ValueConverter
    public Class<Integer> getRawType() {
        return Integer.class;
    }

    @Override // com.apptimize.ValueConverter
    public Class<NumericValue> getWrappedType() {
        return NumericValue.class;
    }
}
