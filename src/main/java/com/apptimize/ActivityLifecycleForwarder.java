/*
 * Adapts activity lifecycle callbacks to an ActivityTracker: created, started and stopped events
 * go to the tracker, and paused, resumed, destroyed and save-state callbacks are ignored. Other
 * code builds it through the package-level constructor, whose ActivityTrackerAccessMarker argument
 * is never read and only gives access to the private constructor.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityCallbacks {
    final ActivityTracker tracker;

    private ActivityLifecycleForwarder(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.activityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.activityStopped(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivityCreated(Activity activity) {
        tracker.activityCreated(activity);
    }

    ActivityLifecycleForwarder(ActivityTracker tracker, ActivityTrackerAccessMarker marker) {
        this(tracker);
    }
}
