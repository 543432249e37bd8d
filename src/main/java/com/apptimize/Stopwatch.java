/*
 * Contract for a resettable timer that reports elapsed time in milliseconds.
 */
package com.apptimize;

public interface Stopwatch {
    public long elapsedMillis();
    public void start();
    public void stop();
    public void reset();
}
