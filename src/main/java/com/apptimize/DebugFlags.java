package com.apptimize;

/**
 * Holds a single package-wide static boolean, initially false.
 */
class DebugFlags {
    static boolean breakFlag = false;
}
