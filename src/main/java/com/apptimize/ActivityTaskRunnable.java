/*
 * Packages one activity-start notification as a Runnable: the constructor captures the listener
 * and activity, and run hands that activity to the listener's onActivityStart. The dispatcher is
 * kept, but run does not read it.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunnable implements Runnable {

    final Dispatcher dispatcher;
    final ActivityStartListener listener;
    final Activity activity;

	ActivityTaskRunnable(Dispatcher dispatcher, ActivityStartListener listener, Activity activity) {
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	public void run() {
		this.listener.onActivityStart(this.activity);
	}
}
