package com.apptimize;

import android.app.Activity;

class ActivityTaskRunnable implements Runnable {

    final Dispatcher dispatcher;
    final ActivityStartListener val$taskToRun;
    final Activity val$expectedActivity;

	ActivityTaskRunnable(Dispatcher dispatcher, ActivityStartListener taskToRun, Activity expectedActivity) {
		this.dispatcher = dispatcher;
		this.val$taskToRun = taskToRun;
		this.val$expectedActivity = expectedActivity;
	}

	@Override
	public void run() {
		this.val$taskToRun.onActivityStart(this.val$expectedActivity);
	}
}
