/*
 * Thin wrapper that forwards each submitted task to the executor service given at construction.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

class AsyncExecutor {
    private final ExecutorService executor;

    AsyncExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void execute(Runnable task) {
        executor.execute(task);
    }
}
