/*
 * Runnable that passes a DispatchStep wrapping itself to BuildFlags.execute under the
 * ExperimentManager tag.
 */
package com.apptimize;

class DispatchRunnable implements Runnable {

    final ExperimentManager experimentManager;

    DispatchRunnable(final ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        BuildFlags.execute(ExperimentManager.TAG, new DispatchStep(this));
    }
}
