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
    public void onViewBound(Page page, View view) {
        tracker.handleViewBound(page, view);
    }

    @Override
    public void onExperimentChanged(Page page) {
        tracker.handleExperimentChanged(page);
    }
}
