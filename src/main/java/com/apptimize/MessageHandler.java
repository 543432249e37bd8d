package com.apptimize;

/**
 * Supplies a Stopwatch and applies named events with their arguments.
 */
interface MessageHandler {
    Stopwatch getStopwatch();

    long applyEvent(String eventName, Object[] args);
}
