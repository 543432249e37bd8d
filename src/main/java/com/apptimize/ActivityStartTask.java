package com.apptimize;

import android.app.Activity;

class ActivityStartTask implements Runnable {
    final ActivityTracker2 tracker;
    final Activity activity;

    ActivityStartTask(ActivityTracker2 tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        ActivityTracker2.access$700(tracker, activity);
    }
}
