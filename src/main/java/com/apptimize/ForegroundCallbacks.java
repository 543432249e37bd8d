/*
 * Lets listeners register for foreground changes and reports the current foreground state.
 */
package com.apptimize;

interface ForegroundCallbacks {
    void addListener(ForegroundListener listener);

    boolean isForeground();
}
