/*
 * String-valued experiment change: the type is the simple name of String and there is no nested
 * value type.
 */
package com.apptimize;

public class StringChange extends StringExperiment {
    public StringChange(String name, String value, boolean overridden, ConditionList trigger, Filter filter) {
        super(name, String.class.getSimpleName(), null, value, overridden, trigger, filter);
    }
}
