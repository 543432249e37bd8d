/*
 * Enumerates the kinds of attribute data an AttributeGroup can select.
 */
package com.apptimize;

public enum AttributeType {
    USER_ATTRIBUTES,
    USER_SEGMENTS,
    CONTEXT_VARIABLES,
    VARIANT_VALUES,
    CONFIG,
    INTERNAL
}
