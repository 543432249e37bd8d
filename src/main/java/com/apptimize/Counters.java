package com.apptimize;

/**
 * Holds a single package-wide static int that starts at zero.
 */
class Counters {
    static int count = 0;
}
