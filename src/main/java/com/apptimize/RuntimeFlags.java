/*
 * Process-wide mutable flags shared through static fields, starting at zero and false.
 */
package com.apptimize;

class RuntimeFlags {
    static int mode = 0;
    static boolean shortCircuit = false;
    static boolean strict = false;
}
