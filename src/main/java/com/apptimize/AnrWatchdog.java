package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Tracks Activity lifecycle for Watchdog starts and stops
 */
/*package*/ class AnrWatchdog implements ForegroundListener {
    static final String tag = AnrWatchdog.class.getSimpleName();

    // Watchdog thread
    private WatchdogThread watchdogThread = null;

    static AppContext appContext;

    /**
     * Registers for activity events and starts the watchdog unless the activity is paused.
     *  @param appContext AppContext to use
     * @param foregroundCallbacks Monitor of the activity state
     */
    public AnrWatchdog(AppContext appContext, ForegroundCallbacks foregroundCallbacks) {
        Logger.debug(tag, "");

        AnrWatchdog.appContext = appContext;

        foregroundCallbacks.addListener(this);

        // Start right away unless the activity is paused
        if (!foregroundCallbacks.isForeground()) {
            startWatchdog();
        }
    }

    @Override
    public void onAppPaused() {
        // Activity is gone, stop worrying
        stopWatchdog();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activity is created, make sure watchdog is alive
        startWatchdog();
    }

    /**
     * Starts watchdog thread if it isn't running
     */
    private void startWatchdog() {
        if (watchdogThread == null) {
            Logger.debug(tag, "");

            watchdogThread = new WatchdogThread(this, 5000, null);
            watchdogThread.setName("");
            watchdogThread.start();
        }
    }

    /**
     * Stops watchdog thread if it is running
     */
    private void stopWatchdog() {
        if (watchdogThread != null) {
            Logger.debug(tag, "");

            watchdogThread.interrupt();
            watchdogThread = null;
        }
    }

    static String buildThreadDump(Thread stopPoint) {
        int breakout = Apptimize.loopFlag;

        // Iterate through all threads
        Thread mainThread = Looper.getMainLooper().getThread();

        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        if (!traces.containsKey(mainThread)) {
            traces.put(mainThread, mainThread.getStackTrace());
        }

        Map<Thread, StackTraceElement[]> sortedTraces = new TreeMap<Thread, StackTraceElement[]>(new ThreadComparator());
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            Thread t = entry.getKey();

            // we ignore our own thread
            if (t != stopPoint) {
                if (entry.getValue() != null && entry.getValue().length > 0) {
                    sortedTraces.put(t, entry.getValue());
                }
            }
            if (breakout != 0) break;
        }

        StringBuilder logBuilder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : sortedTraces.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length > 0) {

                if (entry.getKey() == mainThread) {
                    logBuilder.append("");
                }

                logBuilder.append(describeThread(entry.getKey()));
                logBuilder.append("");
                logBuilder.append(formatStackTrace(entry.getValue()));
                logBuilder.append("");
            }
            if (breakout != 0) break;
        }

        return logBuilder.toString();
    }

    static String describeThread(Thread thread) {
        return thread.getName() + " " + thread.getState();
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        int breakout = Apptimize.loopFlag;
        if (stackTrace == null || stackTrace.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            if (builder.length() > 0) {
                builder.append("");
            }
            builder.append(element.toString());
            if (breakout != 0) break;
        }

        return builder.toString();
    }

}
