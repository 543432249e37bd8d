/*
 * Whenever an activity starts, dismisses the given popup page through the tracker's popup registry
 * and then refreshes the tracker.
 */
package com.apptimize;

import android.app.Activity;

class PopupDismissListener implements ActivityStartListener {
    final ActivityTracker tracker;
    final Page popup;

    PopupDismissListener(ActivityTracker tracker, Page popup) {
        this.tracker = tracker;
        this.popup = popup;
    }

    @Override
    public void onActivityStart(Activity activity) {
        tracker.popups.dismiss(popup);
        tracker.refresh();
    }
}
