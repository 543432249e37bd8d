/*
 * An experiment holding a Double. It passes "Double" as the type name and null as the third
 * argument to StringExperiment.
 */
package com.apptimize;

public class DoubleChange extends StringExperiment {
    public DoubleChange(String name, Double value, boolean overridden, ConditionList trigger, Filter filter) {
        super(name, Double.class.getSimpleName(), null, value, overridden, trigger, filter);
    }
}
