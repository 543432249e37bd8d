/*
 * Enumerates seven value kinds, one of them UNRECOGNIZED.
 */
package com.apptimize;

public enum ValueType {
    COMPARISON,
    ATTRIBUTE_MAP,
    LIST,
    SET,
    CRITERIA,
    VALUE_CHECK,
    UNRECOGNIZED
}
