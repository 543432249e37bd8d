/*
 * A Runnable that calls notifyBackgrounded on its ForegroundTracker when run.
 */
package com.apptimize;

class ForegroundStopTask implements Runnable {
    final ForegroundTracker tracker;

    ForegroundStopTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyBackgrounded();
    }
}
