/*
 * Opens a timing section stamped with System.nanoTime, which is only meaningful for measuring
 * elapsed time.
 */
package com.apptimize;

class StartupTiming {
    static TimingSection start() {
        return new TimingSection(System.nanoTime());
    }
}
