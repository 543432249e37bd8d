/*
 * Immutable holder for a single Dispatcher reference, stored without any checks.
 */
package com.apptimize;

public class ParentRef {
    final Dispatcher parent;

    public ParentRef(Dispatcher parent) {
        this.parent = parent;
    }
}
