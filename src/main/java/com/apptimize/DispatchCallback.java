package com.apptimize;

/**
 * Runnable that calls onRefresh on every observer of the task's sync manager, in iteration order.
 */
class DispatchCallback implements Runnable {
    final DispatchTask task;

    DispatchCallback(DispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (SyncObserver observer : task.syncManager.observers) {
            observer.onRefresh();
        }
    }
}
