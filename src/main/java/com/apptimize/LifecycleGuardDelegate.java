package com.apptimize;

import android.app.Activity;

class LifecycleGuardDelegate implements ActivityLifecycleListener {
    private final LifecycleGuard guard;
    private final ActivityLifecycleListener delegate;

    public LifecycleGuardDelegate(LifecycleGuard guard, ActivityLifecycleListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onAppPaused() {
        if (guard != null && guard.getEnabled()) {
            return;
        }

        delegate.onAppPaused();

        // the guard may have been enabled while the delegate ran
        if (guard != null && guard.getEnabled()) {
            ActivityTestState.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (guard != null && guard.getEnabled()) {
            return;
        }

        delegate.onActivityPaused(activity);

        if (guard != null && guard.getEnabled()) {
            ActivityTestState.resume();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (guard != null && guard.getEnabled()) {
            return;
        }

        delegate.onActivityResumed(activity);

        if (guard != null && guard.getEnabled()) {
            ActivityTestState.resume();
        }
    }
}
