package com.apptimize;

class DispatchTask implements Runnable {
    final SyncManager syncManager;

    DispatchTask(SyncManager stateMachine) {
        syncManager = stateMachine;
    }

    @Override
    public void run() {
        BuildFlags.execute(SyncManager.target, new DispatchCallback(this));
    }
}
