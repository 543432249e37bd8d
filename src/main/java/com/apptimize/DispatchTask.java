package com.apptimize;

class DispatchTask implements Runnable {
    final SyncManager syncManager;

    DispatchTask(SyncManager stateMachine) {
        syncManager = stateMachine;
    }

    @Override
    public void run() {
        BuildFlags.execute(SyncManager.tag, new DispatchCallback(this));
    }
}
