/*
 * Supplies a new Timer each time it is called.
 */
package com.apptimize;

import java.util.Timer;

public interface TimerFactory {
    Timer newTimer();
}
