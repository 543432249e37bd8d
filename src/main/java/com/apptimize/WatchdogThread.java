/*
 * A daemon thread that detects a stalled main thread. Each round it posts a counter increment to
 * the main handler and sleeps for the timeout. If the counter has not moved, it logs a thread dump
 * and hands it to the error reporter when an app context is set. Interrupting the thread,
 * including during its sleep, ends the loop.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

class WatchdogThread extends Thread {
    private final int timeoutMillis;
    private final Handler mainHandler;
    private volatile long ticks;

    WatchdogThread(AnrWatchdog owner, int timeoutMillis, Handler mainHandler) {
        this.timeoutMillis = timeoutMillis;
        this.mainHandler = mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper());
        setDaemon(true);
    }

    @Override
    public void run() {
        // Holds the tick value last reported, so one stall is reported once however many rounds it
        // lasts. ticks starts at 0 and only grows, so -1 never matches it.
        long reported = -1;
        while (!isInterrupted()) {
            long before = ticks;
            mainHandler.post(() -> ticks++);
            try {
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {
                return;
            }
            // For example, ticks is 5 before the post. If the main thread never runs the
            // increment, ticks is still 5 after the sleep, and 5 is reported. While the thread
            // stays stuck, later rounds see before = 5 and reported = 5 and stay quiet.
            if (ticks == before && reported != before) {
                reported = before;
                String dump = AnrWatchdog.buildThreadDump(this);
                Logger.warn(AnrWatchdog.tag, dump);
                if (AnrWatchdog.appContext != null) {
                    AnrWatchdog.appContext.getErrorReporter().report(AnrWatchdog.tag,
                            AnrWatchdog.describeThread(Looper.getMainLooper().getThread()), dump);
                }
            }
        }
    }
}
