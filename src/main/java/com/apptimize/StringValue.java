/*
 * Holds a fixed string under an id and returns it unchanged as the forced value.
 */
package com.apptimize;

public class StringValue extends ForcedValue {
    private final String value;

    public StringValue(Long id, String value) {
        super(id);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
