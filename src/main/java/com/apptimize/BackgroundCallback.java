/*
 * Reacts to a background trigger by marking the shared ActivityTracker as not in the foreground
 * through its static setForeground accessor.
 */
package com.apptimize;

class BackgroundCallback implements BackgroundListener {
    final ActivityTracker tracker;

    private BackgroundCallback(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onTrigger() {
        ActivityTracker.setForeground(tracker, false);
    }

    BackgroundCallback(ActivityTracker tracker, ActivityTrackerAccessMarker marker) {
        this(tracker);
    }
}
