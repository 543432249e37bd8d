/*
 * Runnable that, when run, attaches the given activity to the tracker through
 * ActivityTracker.attach, keeping both references until then.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartTask implements Runnable {
    final ActivityTracker tracker;
    final Activity activity;

    ActivityStartTask(ActivityTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        ActivityTracker.attach(tracker, activity);
    }
}
