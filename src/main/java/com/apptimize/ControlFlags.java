package com.apptimize;

/**
 * Holds two package-wide statics: a boolean that starts false and an int that starts at zero.
 */
class ControlFlags {
    static boolean breakFlag = false;
    static int state = 0;
}
