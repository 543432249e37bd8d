/*
 * An activity lifecycle callback that passes only start and stop events on to a ForegroundTracker.
 * Every other lifecycle callback is ignored.
 */
package com.apptimize;

import android.app.Activity;

class ForegroundStartListener implements ActivityCallbacks {
    final ForegroundTracker tracker;

    ForegroundStartListener(ForegroundTracker tracker, Object marker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start is passed on at once, in the order the system reports it, so the tracker can
        // pair it with the matching stop.
        tracker.activityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Each stop is passed on at once as well. The tracker sees every start and stop and
        // nothing else.
        tracker.activityStopped(activity);
    }

    /**
     * Create, resume, pause, save-state and destroy callbacks do nothing; this class only tracks
     * start and stop pairs.
     */
    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
