package com.apptimize;

class LoopGuard {
    /**
     * Shared static stop flag, false until something sets it.
     */
    static boolean stop = false;
}
