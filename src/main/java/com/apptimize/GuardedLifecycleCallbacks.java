package com.apptimize;

import android.app.Activity;

class GuardedLifecycleCallbacks implements LifecycleCallbacks {

	private final ConfigCache guard;
	private final LifecycleCallbacks delegate;

	public GuardedLifecycleCallbacks(ConfigCache configGuard, LifecycleCallbacks delegate) {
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
	public void onActivityPaused(Activity a) {
		if (guard != null && guard.getEnabled()) {
			return;
		}
		this.delegate.onActivityPaused(a);
		if (this.guard != null && guard.getEnabled()) {
			GuardAction.run();
		}
	}
}
