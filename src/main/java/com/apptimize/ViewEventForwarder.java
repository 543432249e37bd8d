package com.apptimize;

import android.view.View;

/**
 * A ViewListener2 which forwards messages to an ActivityTracker through it's
 * internal callback methods.
 */
class ViewEventForwarder implements ViewListener2 {
    final ActivityTracker tracker;

    ViewEventForwarder(ActivityTracker activityTracker) {
        this.tracker = activityTracker;
    }

    @Override
    public void onViewBound(Experiment5 e, View v) {
        tracker.handleViewBound(e, v);
    }

    @Override
    public void onExperimentChanged(Experiment5 values) {
        tracker.handleExperimentChanged(values);
    }
}
