/*
 * Pairs a value parser with the config field it fills. Both fields are left for callers to set.
 */
package com.apptimize;

class FieldBinding<T> {
    ValueParser<T> parser;
    ConfigField<T> field;

    FieldBinding(Object marker) {
    }
}
