/*
 * Runnable that passes a DispatchCallback wrapping itself to BuildFlags.execute under
 * SyncManager.tag.
 */
package com.apptimize;

class DispatchTask implements Runnable {
    final SyncManager syncManager;

    DispatchTask(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void run() {
        BuildFlags.execute(SyncManager.tag, new DispatchCallback(this));
    }
}
