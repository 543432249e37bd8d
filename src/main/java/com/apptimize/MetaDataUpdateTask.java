package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask implements Runnable {

    final int sequenceNumber;
    final ConfigState state;
    final Rootset config;
    final SnapshotState snapshot;
    final Set ids;
    final ClientConfig origConfig;
    final SyncManager syncManager;

    MetaDataUpdateTask(
        SyncManager syncManager,
        int sequenceNumber,
        ConfigState state,
        Rootset config,
        SnapshotState snapshot,
        Set ids,
        ClientConfig origConfig) {
        this.syncManager = syncManager;
        this.sequenceNumber = sequenceNumber;
        this.state = state;
        this.config = config;
        this.snapshot = snapshot;
        this.ids = ids;
        this.origConfig = origConfig;
    }

    @Override
    public void run() {
        ConfigState current = syncManager.getCurrent();

        if (current != null &&
            current.getConfig().getVersion() >
                sequenceNumber &&
            current.getLabel() != null &&
            Utils.getLabel().equals(current.getLabel())) {
            return;
        }

        syncManager.current.update(state);

        SyncManager.process(
            syncManager,
            config,
            snapshot,
            state,
            ids,
            origConfig.withVersion(sequenceNumber));

    }
}
