/*
 * Runs a callback after passing it through a chain of task executors. With no executors left it
 * runs the callback directly. Otherwise it schedules, through the first executor, a callback
 * wrapped together with the remaining executors.
 */
package com.apptimize;

class CallbackRunner implements Runnable {
    private final TaskGroup<TaskExecutor> consumers;
    private final Runnable callback;
    private final DispatchKey config;

    CallbackRunner(TaskGroup<TaskExecutor> consumers, Runnable callback, DispatchKey config) {
        this.consumers = consumers;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void run() {
        if (consumers.isEmpty()) {
            callback.run();
            return;
        }
        consumers.head().executeDelayed(config, SyncManager.wrapCallback(config, consumers.tail(), callback));
    }
}
