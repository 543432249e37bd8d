/*
 * Measures time since a given System.nanoTime reading; stop logs the elapsed time and returns it
 * in whole milliseconds.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class TimingSection {
    private static final String TAG = TimingSection.class.getSimpleName();
    private final long startNanos;

    TimingSection(long startNanos) {
        this.startNanos = startNanos;
    }

    long stop() {
        // toMillis truncates, so 1,999,999 ns gives 1 ms.
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        Logger.debug(TAG, String.valueOf(elapsedMillis));
        return elapsedMillis;
    }
}
