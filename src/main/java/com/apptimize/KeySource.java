package com.apptimize;

public class KeySource extends Source {
    public KeySource(String key) {
        super(Criterion.strings[89], key);
    }

    @Override
    public Object resolve(ClientConfig context) {
        return context.getAttributes().get(getName());
    }
}
