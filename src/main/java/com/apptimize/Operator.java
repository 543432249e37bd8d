package com.apptimize;

public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    IS_TRUE,
    MATCHES_ATTRIBUTES,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_NULL,
    IS_NOT_NULL,
    VALUE_IS_NULL,
    VALUE_IS_NOT_NULL,
    HAS_KEY,
    MISSING_KEY,
    IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR,
    UNRECOGNIZED;

    /**
     * Exact, case-sensitive name match; null, unknown text and "UNRECOGNIZED" itself all give
     * UNRECOGNIZED.
     */
    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator != UNRECOGNIZED && operator.toString().equals(name)) {
                return operator;
            }
        }
        return UNRECOGNIZED;
    }
}
