/*
 * Runs the stored task synchronously on the calling thread each time an activity start is
 * reported.
 */
package com.apptimize;

import android.app.Activity;

class TaskActivityListener implements ActivityStartListener {
    final Dispatcher dispatcher;
    final Runnable task;

    TaskActivityListener(Dispatcher dispatcher, Runnable task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void onActivityStart(Activity activity) {
        task.run();
    }
}
