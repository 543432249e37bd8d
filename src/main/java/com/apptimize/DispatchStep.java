/*
 * A Runnable that, when run, asks its owner's experiment manager to upload data.
 */
package com.apptimize;

class DispatchStep implements Runnable {
    final DispatchRunnable owner;

    DispatchStep(DispatchRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.experimentManager.uploadData();
    }
}
