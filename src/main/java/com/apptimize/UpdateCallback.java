/*
 * Unless the manager is shut down, stores the manager's current snapshot as latest and then
 * notifies listeners.
 */
package com.apptimize;

class UpdateCallback implements Runnable {
    final ExperimentManager manager;

    UpdateCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.shutdown) {
            return;
        }
        manager.latest = manager.getSnapshot();
        new ListenerNotifier(this).run();
    }
}
