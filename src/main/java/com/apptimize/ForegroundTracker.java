/*
 * Tracks whether app activities are running by keeping a set of started activities, driving a
 * small state machine, and notifying registered listeners. The start listener registered with the
 * lifecycle registry feeds activityStarted and activityStopped. The first start dispatches a start
 * event. The last stop moves the state to PENDING_STOP and schedules the stop task with a 600
 * delay. notifyBackgrounded turns a pending stop back into FOREGROUND and fires onAppPaused. State
 * changes happen under the instance lock, and listener callbacks run outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements ForegroundCallbacks {
    private static final String tag = ForegroundTracker.class.getSimpleName();

    private final ConfigCache guard;
    private Subscription stopHandler;
    private List<GuardedLifecycleCallbacks> listeners;
    private ForegroundState state;
    /**
     * Backed by a WeakHashMap, so an activity that is garbage-collected drops out of the set even
     * without a stop call.
     */
    private Set<Activity> startedActivities;

    public ForegroundTracker(LifecycleRegistry lifecycleRegistry, AppContext context, ConfigCache guard) {
        // A copy-on-write list lets callbacks iterate over the listeners outside the lock while
        // addListener runs concurrently.
        listeners = new CopyOnWriteArrayList<GuardedLifecycleCallbacks>();
        startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        stopHandler = context.getScheduler().schedule(new ForegroundStopTask(this));
        state = ForegroundState.FOREGROUND;
        this.guard = guard;
        if (lifecycleRegistry != null) {
            lifecycleRegistry.register(new ForegroundStartListener(this, null));
        }
    }

    @Override
    public void addListener(ForegroundListener listener) {
        // Each listener is wrapped together with the shared ConfigCache before it is stored.
        listeners.add(new GuardedLifecycleCallbacks(guard, listener));
    }

    @Override synchronized public boolean isForeground() {
        return state == ForegroundState.FOREGROUND;
    }

    final void notifyBackgrounded() {
        boolean appWentBackground = false;
        synchronized (this) {
            // Only a pending stop counts. In any other state the call does nothing, so a stop
            // cancelled by a restart (state STARTED) fires no pause.
            if (state == ForegroundState.PENDING_STOP) {
                state = ForegroundState.FOREGROUND;
                appWentBackground = true;
            }
        }

        // Listeners are called outside the lock.
        if (appWentBackground) {
            for (ForegroundListener listener : listeners) {
                listener.onAppPaused();
            }
        }
    }

    private synchronized void scheduleStop() {
        // From PENDING_STOP or FOREGROUND the request is refused with a warning, so the delayed
        // stop task is not scheduled a second time.
        if (state == ForegroundState.PENDING_STOP || state == ForegroundState.FOREGROUND) {
            Logger.warn(tag, messages[1]);
            return;
        }

        state = ForegroundState.PENDING_STOP;
        stopHandler.schedule(600);
    }

    private void dispatchActivityStarted(Activity activity) {
        boolean appStarted = false;
        synchronized (this){
            // FOREGROUND becomes STARTED and notifies listeners. PENDING_STOP becomes STARTED
            // silently, so a quick restart produces no start callback. FOREGROUND_PENDING_START
            // only logs, and any other state is left unchanged.
            switch(state) {
                case FOREGROUND_PENDING_START:
                    Logger.warn(tag, messages[0]);
                    break;
                case PENDING_STOP:
                    state = ForegroundState.STARTED;
                    break;
                case FOREGROUND:
                    state = ForegroundState.STARTED;
                    appStarted = true;
                    break;
            }
        }

        // Listeners are called outside the lock.
        if (appStarted) {
            for (ForegroundListener listener : listeners) {
                listener.onActivityStarted(activity);
            }
        }
    }

    final void activityStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            // wasEmpty is read before the add, so only a change from zero to one started activity
            // dispatches. Starting the same activity twice leaves the set unchanged.
            wasEmpty = startedActivities.isEmpty();
            startedActivities.add(activity);
        }

        // only the first started activity triggers the start handling
        if (wasEmpty) {
            dispatchActivityStarted(activity);
        }
    }

    final void activityStopped(Activity activity) {
        boolean stopped;
        synchronized (this) {
            // A stop for an activity that was never recorded as started, or was already removed,
            // is ignored.
            if (startedActivities.contains(activity)) {
                startedActivities.remove(activity);
            } else {
                return;
            }
            stopped = startedActivities.isEmpty();
        }

        // a stop is only scheduled once no started activity is left
        if (stopped) {
            scheduleStop();
        }
    }

    private static final String[] messages = {decode(""), decode("")};

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0: return 119;
            case 1: return 112;
            case 2: return 22;
            case 3: return 63;
            default: return 119;
        }
    }
}
