/*
 * Hands one snapshot state to every observer registered on the sync manager, in list order, on
 * whichever thread runs the task.
 */
package com.apptimize;

class SnapshotDeliveryTask implements Runnable {
    final SyncManager syncManager;
    final SnapshotState state;

    SnapshotDeliveryTask(SyncManager syncManager, SnapshotState state) {
        this.syncManager = syncManager;
        this.state = state;
    }

    @Override
    public void run() {
        // All observers receive the same SnapshotState instance.
        for (SyncObserver observer : syncManager.observers) {
            observer.onSnapshot(state);
        }
    }
}
