/*
 * Holds one static counter, zero until changed.
 */
package com.apptimize;

class FlowGuard {
    static int count = 0;
}
