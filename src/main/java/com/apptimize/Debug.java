package com.apptimize;

/**
 * Holds one package-wide static boolean, which starts false.
 */
class Debug {
    static boolean enabled = false;
}
