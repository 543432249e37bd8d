/*
 * Runs submitted tasks one at a time, in submission order, on a shared ExecutorService. Each task
 * is wrapped so that finishing it pulls the next one from the queue, and active stays non-null
 * while a task is in flight.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class SerialExecutor implements Executor {
    private final ExecutorService executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    SerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.offer(() -> {
            try {
                task.run();
            } finally {
                // In finally so a throwing task still lets the queue advance.
                scheduleNext();
            }
        });
        // Only starts the chain when nothing is in flight; otherwise the running task's wrapper
        // picks this one up.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
