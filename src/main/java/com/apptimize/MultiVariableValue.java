package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiVariableValue extends ForcedValue {
    private final List<VariableValue> value;

    public MultiVariableValue(Long id, List<VariableValue> value) {
        super(id);
        // Read-only copy, so later changes to the caller's list do not show; a null list throws
        // NullPointerException.
        this.value = Collections.unmodifiableList(new ArrayList<VariableValue>(value));
    }

    @Override
    public List<VariableValue> getValue() {
        return value;
    }
}
