/*
 * Runs a task repeatedly on a ScheduledExecutorService with a fixed delay between runs. The task
 * is wrapped in a TimestampingRunnable that is given this instance. Nothing is scheduled until
 * start. runImmediately and setInterval reschedule by cancelling the current future, and once
 * cancel is called it cannot be undone. All public methods synchronize on the instance.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatingTask {
    private final ScheduledExecutorService executor;
    private final Runnable task;

    private ScheduledFuture<?> future;
    private long period;
    long lastRunTime;
    private boolean idle = true;
    private boolean cancelled;
    private boolean immediate;

    RepeatingTask(ScheduledExecutorService executor, Runnable task, Long lastRunTime) {
        this.task = new TimestampingRunnable(this, task);
        this.executor = executor;
        if (lastRunTime != null) this.lastRunTime = lastRunTime;
    }

    public synchronized void cancel() {
        if (cancelled) return;
        cancelFuture();
        cancelled = true;
    }

    /**
     * setInterval must set a positive period before start, because scheduleWithFixedDelay throws
     * IllegalArgumentException for a period of 0 or less.
     */
    public synchronized void start() {
        if (cancelled || !idle) return;
        cancelFuture();
        scheduleNext();
        idle = false;
    }

    public synchronized void runImmediately() {
        if (cancelled) return;
        immediate = true;
        // While idle the request is only recorded, and the next start then schedules with no
        // delay.
        if (idle) return;
        cancelFuture();
        scheduleNext();
    }

    /** Changes the interval of this repeating task */
    public synchronized void setInterval(long newPeriod) {
        if (cancelled) return;
        period = newPeriod;
        if (idle) return;
        cancelFuture();
        scheduleNext();
    }

    private void cancelFuture() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private void scheduleNext() {
        long delay;
        if (immediate) {
            delay = 0;
            immediate = false;
            if (!ControlFlags.breakFlag) {
                future = executor.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // The first delay is shortened by the time since lastRunTime. With a period of 60000, a
        // run 45000 ms ago gives 15000. A run 90000 ms ago gives -30000, which becomes 0. A
        // lastRunTime in the future would give more than the period and is capped at the period.
        delay = (period - (System.currentTimeMillis() - lastRunTime));
        if (delay < 0) delay = 0;
        if (delay > period) delay = period;
        future = executor.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS);
    }
}
