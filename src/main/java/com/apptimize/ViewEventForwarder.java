package com.apptimize;

import android.view.View;

/**
 * A PageListener which forwards messages to an ActivityTracker through it's
 * internal callback methods.
 */
class ViewEventForwarder implements PageListener {
    final ActivityTracker tracker;

    ViewEventForwarder(ActivityTracker activityTracker) {
        this.tracker = activityTracker;
    }

    @Override
    public void onViewBound(Page e, View v) {
        tracker.handleViewBound(e, v);
    }

    @Override
    public void onExperimentChanged(Page values) {
        tracker.handleExperimentChanged(values);
    }
}
