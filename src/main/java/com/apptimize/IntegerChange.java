package com.apptimize;

public class IntegerChange extends StringExperiment {
    public IntegerChange(String name, Integer value, boolean overridden, ConditionList trigger, Filter filter) {
        // Type name is "Integer" and the nested type is null.
        super(name, Integer.class.getSimpleName(), null, value, overridden, trigger, filter);
    }
}
