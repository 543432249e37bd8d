package com.apptimize;

import android.util.Log;

/**
 * Nothing here checks a level or a flag; every call reaches android.util.Log.
 */
public class Logger {
    public static boolean counting = false;
    public static boolean debug = false;
    public static boolean enabled = false;
    public static boolean flag = false;
    public static boolean flowFlag = false;
    public static boolean toggle = false;
    public static boolean toggleFlag = false;
    public static boolean toggled = false;
    public static boolean verbose = false;

    /**
     * Any level not listed, ERROR included, goes to Log.e.
     */
    private static void print(ApptimizeOptions.LogLevel level, String tag, String message, Throwable t) {
        // Without a throwable a null message prints as "null"; with one, the message is followed
        // by a newline and the stack trace, e.g. "failed\njava.io.IOException: ...".
        String text = t == null ? String.valueOf(message) : message + '\n' + Log.getStackTraceString(t);
        switch (level) {
            case VERBOSE:
                Log.v(tag, text);
                break;
            case DEBUG:
                Log.d(tag, text);
                break;
            case INFO:
                Log.i(tag, text);
                break;
            case WARN:
                Log.w(tag, text);
                break;
            default:
                Log.e(tag, text);
                break;
        }
    }

    /**
     * The aliases below map onto five levels: VERBOSE, DEBUG, INFO, WARN and ERROR. Only the
     * overloads taking a Throwable add a stack trace.
     */
    public static void verbose(String tag, String message) { print(ApptimizeOptions.LogLevel.VERBOSE, tag, message, null); }
    /**
     * trace, fine, detail and logVerbose all log at VERBOSE.
     */
    public static void trace(String tag, String message) { verbose(tag, message); }
    public static void trace(String tag, String message, Throwable t) { print(ApptimizeOptions.LogLevel.VERBOSE, tag, message, t); }
    public static void fine(String tag, String message) { verbose(tag, message); }
    public static void detail(String tag, String message) { verbose(tag, message); }
    public static void logVerbose(String tag, String message) { verbose(tag, message); }

    /**
     * debugError, debugException, logDebug and log stay at DEBUG whatever their names suggest.
     */
    public static void debug(String tag, String message) { print(ApptimizeOptions.LogLevel.DEBUG, tag, message, null); }
    public static void debug(String tag, String message, Throwable t) { print(ApptimizeOptions.LogLevel.DEBUG, tag, message, t); }
    public static void debugError(String tag, String message, Throwable t) { debug(tag, message, t); }
    public static void debugException(String tag, String message, Throwable t) { debug(tag, message, t); }
    public static void logDebug(String tag, String message) { debug(tag, message); }
    public static void log(String tag, String message) { debug(tag, message); }
    public static void log(String tag, String message, Throwable t) { debug(tag, message, t); }

    /**
     * i and infoWithCause log at INFO with the cause's stack trace; notice and logInfo log at INFO
     * without one.
     */
    public static void info(String tag, String message) { print(ApptimizeOptions.LogLevel.INFO, tag, message, null); }
    public static void infoWithCause(String tag, String message, Throwable t) { print(ApptimizeOptions.LogLevel.INFO, tag, message, t); }
    public static void i(String tag, String message, Throwable t) { infoWithCause(tag, message, t); }
    public static void logInfo(String tag, String message) { info(tag, message); }
    public static void notice(String tag, String message) { info(tag, message); }

    /**
     * warning, logWarning and warnException all log at WARN.
     */
    public static void warn(String tag, String message) { print(ApptimizeOptions.LogLevel.WARN, tag, message, null); }
    public static void warn(String tag, String message, Throwable t) { print(ApptimizeOptions.LogLevel.WARN, tag, message, t); }
    public static void warning(String tag, String message) { warn(tag, message); }
    public static void logWarning(String tag, String message) { warn(tag, message); }
    public static void warnException(String tag, String message, Throwable t) { warn(tag, message, t); }

    /**
     * Every alias from here down, including severe, critical, alert and fatal, logs at ERROR, the
     * highest level here.
     */
    public static void error(String tag, String message) { print(ApptimizeOptions.LogLevel.ERROR, tag, message, null); }
    public static void error(String tag, String message, Throwable t) { print(ApptimizeOptions.LogLevel.ERROR, tag, message, t); }
    public static void e(String tag, String message, Throwable t) { error(tag, message, t); }
    public static void exception(String tag, String message, Throwable t) { error(tag, message, t); }
    public static void logError(String tag, String message) { error(tag, message); }
    public static void logError(String tag, String message, Throwable t) { error(tag, message, t); }
    public static void logException(String tag, String message, Throwable t) { error(tag, message, t); }
    public static void logFailure(String tag, String message, Throwable t) { error(tag, message, t); }
    public static void severe(String tag, String message) { error(tag, message); }
    public static void severe(String tag, String message, Throwable t) { error(tag, message, t); }
    public static void critical(String tag, String message) { error(tag, message); }
    public static void alert(String tag, String message) { error(tag, message); }
    public static void fatal(String tag, String message) { error(tag, message); }
}
