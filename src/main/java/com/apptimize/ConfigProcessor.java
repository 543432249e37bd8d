package com.apptimize;

/**
 * Holds one package-wide static boolean, false by default.
 */
class ConfigProcessor {
    static boolean flag;
}
