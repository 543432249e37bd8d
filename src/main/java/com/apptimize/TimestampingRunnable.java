/*
 * Wraps a task so that each run first records the current time on the owner, under the owner's
 * lock, and then runs the task.
 */
package com.apptimize;

class TimestampingRunnable implements Runnable {
    private final RepeatingTask owner;
    private final Runnable task;

    TimestampingRunnable(RepeatingTask owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (owner) {
            owner.lastRunTime = System.currentTimeMillis();
        }
        task.run();
    }
}
