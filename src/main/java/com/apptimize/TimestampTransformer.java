/*
 * Task executor that logs the key's version and the settings store's current time, then runs the
 * task at once on the calling thread.
 */
package com.apptimize;

class TimestampTransformer implements TaskExecutor {
    static final String TAG = TimestampTransformer.class.getSimpleName();

    private final SettingsStore timeSource;

    TimestampTransformer(SettingsStore timeSource) {
        this.timeSource = timeSource;
    }

    @Override
    public void execute(DispatchKey key, Runnable runnable) {
        Logger.trace(TAG, key.getVersion() + " " + timeSource.now());
        runnable.run();
    }

    /**
     * No delay is added here; a delayed request behaves exactly like execute.
     */
    @Override
    public void executeDelayed(DispatchKey key, Runnable runnable) {
        execute(key, runnable);
    }
}
