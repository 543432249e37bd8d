package com.apptimize;

class LogOutput {
    /**
     * Global switch, false until some caller sets it.
     */
    static boolean enabled = false;
}
