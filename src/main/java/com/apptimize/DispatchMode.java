/*
 * Names two dispatch modes, IMMEDIATE and DEFERRED, with no behavior attached.
 */
package com.apptimize;

public enum DispatchMode {
    IMMEDIATE,
    DEFERRED
}
