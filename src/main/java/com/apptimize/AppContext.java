/*
 * Per-application container built at setup. It holds the application context, error reporter,
 * settings, session manager, scheduler, session info and two looper threads started during
 * construction. Both threads point at the one session manager. getTaskFactory and getServices
 * return the same scheduler as getScheduler; getPlatform, getOptions, getDispatcher,
 * callbackExecutor and getWorkerThread all return the state thread, and only getPrimaryThread
 * returns the second thread. The stack-cache flag depends on the state thread's listener list.
 */
package com.apptimize;

import android.content.Context;

import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class AppContext {
    static int flowCounter = 0;

    private final Context context;
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final Settings settings = new Settings();
    private final SessionManager sessionManager;
    private final Scheduler scheduler = new Scheduler();
    private final LooperThread stateThread;
    private final LooperThread primaryThread;
    private final SessionInfo sessionInfo = new SessionInfo();

    AppContext(Context context) {
        // Keeps the application context rather than the one passed in, so holding it never retains
        // an Activity.
        this.context = context.getApplicationContext();
        // The session manager reports through this container's own error reporter.
        this.sessionManager = new SessionManager(errorReporter);
        this.stateThread = LooperThread.startNew();
        this.primaryThread = LooperThread.startNew();
        // Each thread is assigned the session manager after it has started.
        stateThread.session = sessionManager;
        primaryThread.session = sessionManager;
    }

    public Context getContext() {
        return context;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public Settings getSettings() {
        return settings;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public Scheduler getTaskFactory() {
        return scheduler;
    }

    public Scheduler getServices() {
        return scheduler;
    }

    public LooperThread getPlatform() {
        return stateThread;
    }

    public LooperThread getOptions() {
        return stateThread;
    }

    public LooperThread getDispatcher() {
        return stateThread;
    }

    public LooperThread callbackExecutor() {
        return stateThread;
    }

    public LooperThread getWorkerThread() {
        return stateThread;
    }

    public LooperThread getPrimaryThread() {
        return primaryThread;
    }

    /**
     * True once addListener has added any listener to the state thread's list.
     */
    public boolean isStackCacheEnabled() {
        return !stateThread.listeners.isEmpty();
    }

    public void addListener(StackCacheListener listener) {
        stateThread.listeners.add(listener);
    }

    static class SessionInfo {
        /**
         * Whole seconds since the epoch when the info was created, truncated: for example 5,999 ms
         * gives 5.
         */
        private final int sessionId = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        public int getSessionId() {
            return sessionId;
        }
    }

    /**
     * Timers are daemon timers, so they do not keep the process alive. schedule, createTask and
     * subscribe only wrap the task in a new Subscription and never run it here.
     */
    static class Scheduler implements TimerFactory {
        @Override
        public Timer newTimer() {
            return new Timer(true);
        }

        public Subscription schedule(Runnable task) {
            return new Subscription(task);
        }

        public Subscription createTask(Runnable task) {
            return new Subscription(task);
        }

        public Subscription subscribe(Runnable task) {
            return new Subscription(task);
        }

        public long now() {
            return System.currentTimeMillis();
        }

        /**
         * Hands the task to the given executor, which decides the thread.
         */
        public void execute(Executor executor, Runnable task) {
            executor.execute(task);
        }
    }
}
