package com.apptimize;

class UpdateCallback implements Runnable {
    final ExperimentManager this$0;

    UpdateCallback(ExperimentManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        if (this$0.shutdown) {
            return;
        }
        this$0.latest = this$0.getSnapshot();
        new ListenerNotifier(this).run();
    }
}
