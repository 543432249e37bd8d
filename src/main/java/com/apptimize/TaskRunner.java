/*
 * Runs each executor in turn and hands each one a runner for the executors after it; the callback
 * runs once none are left.
 */
package com.apptimize;

class TaskRunner implements Runnable {
    private final TaskGroup<TaskExecutor> consumers;
    private final Runnable callback;
    private final DispatchKey config;

    TaskRunner(TaskGroup<TaskExecutor> consumers, Runnable callback, DispatchKey config) {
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
        // The next executor starts only when this executor runs the runnable it is given.
        consumers.head().execute(config, SyncManager.newTaskRunner(config, consumers.tail(), callback));
    }
}
