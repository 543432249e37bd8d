/*
 * Holds a tracker, a style version and a styles list. When run, it hands a StylesTask built from
 * this runnable to the tracker's dispatcher.
 */
package com.apptimize;

import java.util.List;

class StylesRunnable implements Runnable {
    final Integer styleVersion;
    final List styles;
    final ActivityTracker tracker;

    StylesRunnable(ActivityTracker tracker, Integer styleVersion, List styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.tracker.dispatcher.dispatch(new StylesTask(this));
    }
}
