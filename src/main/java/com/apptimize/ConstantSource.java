package com.apptimize;

/**
 * A source that resolves to its own getName() value, whatever client config is passed in.
 */
public class ConstantSource extends Source {
    public ConstantSource(String value) {
        super(Criterion.strings[78], value);
    }

    @Override
    public Object resolve(ClientConfig context) {
        return getName();
    }
}
