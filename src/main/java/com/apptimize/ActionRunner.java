/*
 * Runs a visual-change action and catches any RuntimeException it throws, logging it as a warning
 * instead of letting it propagate.
 */
package com.apptimize;

public class ActionRunner {
    private static final String TAG = ActionRunner.class.getSimpleName();

    public void runSafely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Visual change failed", e);
        }
    }
}
