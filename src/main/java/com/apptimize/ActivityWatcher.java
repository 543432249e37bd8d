/*
 * Each watch() call gives a new ActivityForwarder to the tracker dispatcher's runOnActivityStart;
 * repeated calls queue repeated forwarders.
 */
package com.apptimize;

class ActivityWatcher {
    final ActivityTracker tracker;

    ActivityWatcher(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    void watch() {
        tracker.dispatcher.runOnActivityStart(new ActivityForwarder(this));
    }
}
