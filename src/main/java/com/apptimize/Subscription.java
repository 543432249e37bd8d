/*
 * Runs one task on the shared scheduler after a delay and keeps at most one run pending.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Subscription {
    private final Runnable task;
    private ScheduledFuture<?> pending;

    Subscription(Runnable task) {
        this.task = task;
    }

    /**
     * Any earlier pending run is cancelled first, so calling again moves the task later rather
     * than queuing a second run.
     */
    public synchronized void schedule(long delayMillis) {
        cancel();
        pending = ThreadPools.scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
