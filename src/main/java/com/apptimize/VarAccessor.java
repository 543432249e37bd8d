/*
 * Static read-only accessors that expose an ApptimizeVar's default value, name, type, nested type
 * and current value.
 */
package com.apptimize;

public class VarAccessor {
    static public <T> T getDefaultValue(ApptimizeVar<T> var) { return var.defaultValue; }
    static public String getName(ApptimizeVar<?> var) { return var.name; }
    static public String getType(ApptimizeVar<?> var) { return var.type; }
    static public String getNestedType(ApptimizeVar<?> var) { return var.nestedType; }
    static public Object getValue(ApptimizeVar<?> var) { return var.value(); }
    /**
     * Combines type, nested type and name through MessageBuilder, in that argument order.
     */
    static public String getQualifiedName(ApptimizeVar<?> var) { return MessageBuilder.build(var.type, var.nestedType, var.name); }
}
