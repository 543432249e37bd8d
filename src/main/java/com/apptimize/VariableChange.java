/*
 * String experiment built from a variable, named by MessageBuilder.build from its type, nested
 * type and name, with overridden set to false.
 */
package com.apptimize;

public class VariableChange extends StringExperiment {
    public VariableChange(Variable variable, ConditionList trigger, Filter filter) {
        super(MessageBuilder.build(variable.type, variable.nestedType, variable.name), variable.type,
                variable.nestedType, variable.value, false, trigger, filter);
    }
}
