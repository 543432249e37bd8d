/*
 * Forwards three lifecycle callbacks to a wrapped listener unless the ConfigCache guard reports
 * enabled; a null guard means every call is forwarded. After each forwarded call the guard is
 * checked again, and GuardAction.run is invoked if it turned on in the meantime.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleGuardDelegate implements ActivityLifecycleListener {
    private final ConfigCache guard;
    private final ActivityLifecycleListener delegate;

    public LifecycleGuardDelegate(ConfigCache guard, ActivityLifecycleListener delegate) {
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
            GuardAction.run();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Follows the same skip-then-recheck sequence as onAppPaused. A callback skipped while the
        // guard is on is dropped, not queued.
        if (guard != null && guard.getEnabled()) {
            return;
        }

        delegate.onActivityStarted(activity);

        if (guard != null && guard.getEnabled()) {
            GuardAction.run();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (guard != null && guard.getEnabled()) {
            return;
        }

        delegate.onActivityResumed(activity);

        if (guard != null && guard.getEnabled()) {
            GuardAction.run();
        }
    }
}
