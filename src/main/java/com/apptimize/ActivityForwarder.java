/*
 * Receives activity-start notifications and passes each started activity to the watcher's tracker
 * so it can check the stack.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder implements ActivityStartListener {
    final ActivityWatcher watcher;

    ActivityForwarder(ActivityWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onActivityStart(Activity activity) {
        watcher.tracker.checkStack(activity);
    }
}
