package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask implements Runnable {

    final int sequenceNumber;
    final ConfigState newMetaMetaData;
    final Rootset newMetaData;
    final SnapshotState previousResults;
    final Set variantsForced;
    final ClientConfig filterState;
    final SyncManager syncManager;

    MetaDataUpdateTask(
        SyncManager _syncManager,
        int _sequenceNumber,
        ConfigState _newMetaMetaData,
        Rootset _newMetaData,
        SnapshotState _previousResults,
        Set _variantsForced,
        ClientConfig _filterState) {
        syncManager = _syncManager;
        sequenceNumber = _sequenceNumber;
        newMetaMetaData = _newMetaMetaData;
        newMetaData = _newMetaData;
        previousResults = _previousResults;
        variantsForced = _variantsForced;
        filterState = _filterState;
    }

    @Override
    public void run() {
        ConfigState currentMetaMetaData = syncManager.getCurrent();

        if (currentMetaMetaData != null &&
            currentMetaMetaData.getConfig().getVersion() >
                sequenceNumber &&
            currentMetaMetaData.getLabel() != null &&
            Utils.getLabel().equals(currentMetaMetaData.getLabel())) {
            return;
        }

        syncManager.current.update(newMetaMetaData);

        SyncManager.process(
            syncManager,
            newMetaData,
            previousResults,
            newMetaMetaData,
            variantsForced,
            filterState.withVersion(sequenceNumber));

    }
}
