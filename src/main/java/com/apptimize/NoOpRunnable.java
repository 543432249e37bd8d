/*
 * A Runnable whose run does nothing; it only holds the ExperimentManager it is given.
 */
package com.apptimize;

class NoOpRunnable
implements Runnable {
    final ExperimentManager experimentManager;

    NoOpRunnable(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
    }
}
