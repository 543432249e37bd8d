/*
 * Polls for configuration on the shared scheduler and applies each parsed response to the
 * experiment manager. The constructor registers for foreground events and starts a poll at once.
 * renewSession and activity starts also poll at once, replacing any pending poll, and onAppPaused
 * cancels it. After each poll, the next one is scheduled only when the tracker reports that the
 * app is not in the foreground.
 */
package com.apptimize;

import android.app.Activity;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCoordinator implements ForegroundListener {
    private static final String TAG = UpdateCoordinator.class.getSimpleName();
    private static final String CONFIG_URL = "";
    private final ConnectionManager connectionManager;
    private final ExperimentManager manager;
    private final ForegroundTracker foreground;
    private final AppContext appContext;
    private final long interval;
    /**
     * Count of failed fetches in a row; it is reset on any response and passed to the backoff.
     */
    private int failures = 0;
    private Future<?> next;

    UpdateCoordinator(ConnectionManager connectionManager, ExperimentManager manager, ForegroundTracker foreground, AppContext appContext, long interval) {
        this.connectionManager = connectionManager;
        this.manager = manager;
        this.foreground = foreground;
        this.appContext = appContext;
        this.interval = interval;
        foreground.addListener(this);
        schedule(0);
    }

    public void renewSession() {
        schedule(0);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        schedule(0);
    }

    @Override
    public synchronized void onAppPaused() {
        next.cancel(false);
    }

    /**
     * Synchronized like onAppPaused, so the pending future is cancelled and replaced in one step.
     */
    private synchronized void schedule(long delay) {
        if (next != null) {
            next.cancel(false);
        }
        next = ThreadPools.scheduler.schedule(this::poll, delay, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        if (manager.shutdown) {
            return;
        }
        long delay = interval;
        String response = connectionManager.fetch(CONFIG_URL, null);
        // A null response counts as a failure, and the connection manager's backoff sets the next
        // delay instead of the plain interval.
        if (response == null) {
            failures++;
            delay = connectionManager.backoff(interval, failures);
        } else {
            failures = 0;
            try {
                manager.applyRootset(Rootset.fromJson(new JSONObject(response), appContext));
            } catch (JSONException e) {
                Logger.error(TAG, "Could not parse config", e);
            }
        }
        if (!foreground.isForeground()) {
            schedule(delay);
        }
    }
}
