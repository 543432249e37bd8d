package com.apptimize;

class DispatchRunnable implements Runnable {

    final ExperimentManager experimentManager;

    DispatchRunnable(final ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        ThreadUtils.runSafely(ExperimentManager.TAG, new DispatchStep(this));
    }
}
