/*
 * Callback that receives a new snapshot state or a refresh notice.
 */
package com.apptimize;

public interface SyncObserver {
    void onSnapshot(SnapshotState state);

    void onRefresh();
}
