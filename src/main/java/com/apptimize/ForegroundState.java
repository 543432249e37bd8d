/*
 * Four states: foreground, foreground pending start, started and pending stop.
 */
package com.apptimize;

enum ForegroundState {
    FOREGROUND,
    FOREGROUND_PENDING_START,
    STARTED,
    PENDING_STOP
}
