/*
 * callProbe calls instance method a, which returns its argument unchanged.
 */
package com.apptimize;

class ProbeTarget {
    static void callProbe(String value) {
        new ProbeTarget().a(value);
    }

    String a(String value) {
        return value;
    }
}
