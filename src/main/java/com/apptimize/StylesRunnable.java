package com.apptimize;

import java.util.List;

class StylesRunnable implements Runnable {
    final Integer styleVersion;
    final List styles;
    final ActivityTracker tracker;

    StylesRunnable(ActivityTracker activityTracker, Integer num, List list) {
        this.tracker = activityTracker;
        this.styleVersion = num;
        this.styles = list;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.tracker.dispatcher.dispatch(new StylesTask(this));
    }
}
