package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

class AsyncExecutor {
    static final String TAG = AsyncExecutor.class.getSimpleName();

    private final ExecutorService executor;

    AsyncExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Logger.warn(TAG, String.valueOf(task), e);
        }
    }
}
