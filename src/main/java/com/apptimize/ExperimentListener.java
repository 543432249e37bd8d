/*
 * Receives a Snapshot through onUpdate.
 */
package com.apptimize;

public interface ExperimentListener {
    void onUpdate(Snapshot snapshot);
}
