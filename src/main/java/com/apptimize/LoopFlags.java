package com.apptimize;

class LoopFlags {
    /**
     * Shared static mode, starting at 0.
     */
    static int mode = 0;
}
