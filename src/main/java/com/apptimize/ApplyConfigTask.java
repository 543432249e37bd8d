/*
 * Runnable that applies a config update through SyncManager.applyUpdate with the captured key,
 * snapshot, state, ids and original config, then runs the callback. The callback runs only after
 * applyUpdate returns, so it sees the applied update; if applyUpdate throws, the callback is
 * skipped.
 */
package com.apptimize;

import java.util.Set;

class ApplyConfigTask implements Runnable {
    final SyncManager syncManager;
    final DispatchKey config;
    final SnapshotState snapshot;
    final ConfigState state;
    final Set<Long> ids;
    final ClientConfig orig;
    final Runnable callback;

    ApplyConfigTask(SyncManager syncManager, DispatchKey config, SnapshotState snapshot, ConfigState state,
            Set<Long> ids, ClientConfig orig, Runnable callback) {
        this.syncManager = syncManager;
        this.config = config;
        this.snapshot = snapshot;
        this.state = state;
        this.ids = ids;
        this.orig = orig;
        this.callback = callback;
    }

    @Override
    public void run() {
        SyncManager.applyUpdate(syncManager, config, snapshot, state, ids, orig);
        callback.run();
    }
}
