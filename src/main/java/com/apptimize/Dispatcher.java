/*
 * Runs queued tasks on the main thread and keeps track of which activities are started. dispatch
 * adds a task to a thread-safe queue and posts a drain to the main looper. activityStarted hands
 * each registered start listener to that queue once. activityStopped fires the background callback
 * when the last tracked activity stops. Tasks run in the order they were queued, and each start
 * listener is removed after one start.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final List<ActivityStartListener> startListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let activities that are no longer referenced drop out without a stop call. The set
     * is guarded by synchronizing on the set itself.
     */
    private final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * One shared drain object is posted each time. Each drain empties the whole queue, so a later
     * post can find nothing left to run.
     */
    private final Runnable drain = this::runPending;
    private BackgroundListener backgroundCallback;

    public void dispatch(Runnable task) {
        pending.add(task);
        handler.post(drain);
    }

    void setAttachStateListener(View view, View.OnAttachStateChangeListener listener) {
        // Removing before adding keeps the listener attached at most once, even when this is
        // called repeatedly for the same view.
        view.removeOnAttachStateChangeListener(listener);
        view.addOnAttachStateChangeListener(listener);
    }

    void checkMainThread() {
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException();
        }
    }

    void runPending() {
        checkMainThread();
        // Polls until the queue is empty, so a task enqueued by another task during this pass also
        // runs in this pass.
        for (Runnable task = pending.poll(); task != null; task = pending.poll()) {
            task.run();
        }
    }

    void runOnActivityStart(ActivityStartListener listener) {
        startListeners.add(listener);
    }

    void runOnActivityStart(Runnable task) {
        runOnActivityStart(new TaskActivityListener(this, task));
    }

    void setBackgroundCallback(BackgroundListener callback) {
        backgroundCallback = callback;
    }

    void activityStarted(Activity activity) {
        synchronized (started) {
            started.add(activity);
        }
        for (ActivityStartListener listener : startListeners) {
            // The loop walks the copy-on-write snapshot, so removing inside it is allowed. A
            // listener is dispatched with the activity that started and is not called again.
            startListeners.remove(listener);
            dispatch(new ActivityTaskRunnable(this, listener, activity));
        }
    }

    void activityStopped(Activity activity) {
        boolean last;
        synchronized (started) {
            // This is true only when this activity was tracked and none remain. Stopping an
            // untracked activity, or one of several, never fires the callback.
            last = started.remove(activity) && started.isEmpty();
        }
        if (last && backgroundCallback != null) {
            backgroundCallback.onTrigger();
        }
    }
}
