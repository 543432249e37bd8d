/*
 * Wraps a foreground listener. Pause and activity-start events reach the delegate only while the
 * ConfigCache guard is null or disabled. GuardAction runs if the guard becomes enabled during the
 * delegate call.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleCallbacks implements ForegroundListener {

	private final ConfigCache guard;
	private final ForegroundListener delegate;

	public GuardedLifecycleCallbacks(ConfigCache configGuard, ForegroundListener delegate) {
		this.guard = configGuard;
		this.delegate = delegate;
	}

	@Override
	public void onAppPaused() {
		if (guard != null && guard.getEnabled()) {
			return;
		}
		this.delegate.onAppPaused();
		if (this.guard != null && guard.getEnabled()) {
			GuardAction.run();
		}
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		if (guard != null && guard.getEnabled()) {
			return;
		}
		this.delegate.onActivityStarted(activity);
		if (this.guard != null && guard.getEnabled()) {
			GuardAction.run();
		}
	}
}
