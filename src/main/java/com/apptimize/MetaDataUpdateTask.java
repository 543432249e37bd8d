package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask implements Runnable {

    final int sequenceNumber;
    final MetaMetaData newMetaMetaData;
    final ConfigParser newMetaData;
    final SnapshotState previousResults;
    final Set variantsForced;
    final ClientConfig filterState;
    final SyncManager syncManager;

    MetaDataUpdateTask(
        SyncManager _syncManager,
        int _sequenceNumber,
        MetaMetaData _newMetaMetaData,
        ConfigParser _newMetaData,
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
        MetaMetaData currentMetaMetaData = syncManager.getCurrent();

        if (currentMetaMetaData != null &&
            currentMetaMetaData.getHeader().getSequenceNumber() >
                sequenceNumber &&
            currentMetaMetaData.getLabel() != null &&
            MapUtils.getLabel().equals(currentMetaMetaData.getLabel())) {
            return;
        }

        syncManager.current.update(newMetaMetaData);

        SyncManager.access$500(
            syncManager,
            newMetaData,
            previousResults,
            newMetaMetaData,
            variantsForced,
            filterState.withVersion(sequenceNumber));

    }
}
