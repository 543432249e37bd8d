/*
 * Static public facade. setup builds the shared AppContext, config cache, foreground tracker and
 * hook registry, then starts SdkInitTask on a background pool. Every public call runs through
 * BuildFlags, takes the class-wide lock and returns early when skip() says so. While testRunner is
 * null, effects are buffered: events in eventHub, user attributes in pendingAttributes, processed
 * listeners in processedListeners and the offline flag in offlineModeDefault. Once a runner
 * exists, calls go straight to it, and flushPendingEvents replays buffered events.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();
    /**
     * Guards all mutable static state below; each public method takes it before reading testRunner
     * or the buffers.
     */
    static final Object lock = new Object();
    static final Object initLock = new Object();
    static int controlFlag = 0;
    static int loopFlag = 0;

    static AppContext appContext;
    static ConfigCache logGate;
    static ApptimizeTestRunner testRunner;
    static ConnectivityGate connectivityGate;
    static Boolean offlineModeDefault;
    /**
     * Attributes set before a runner exists; a null map makes setUserAttribute log a warning
     * instead of buffering.
     */
    static Map<String, Object> pendingAttributes = new HashMap<String, Object>();
    static Map<String, Object> pendingEvents = new HashMap<String, Object>();
    static OnExperimentRunListener experimentRunListener;
    /**
     * Copy-on-write, so it can be read while another thread adds or removes listeners.
     */
    static List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    static Registrar eventQueueRegistrar;
    static ForegroundTracker foregroundTracker;
    static final EventHub eventHub = new EventHub();
    static final List<Object> metadataListeners = new CopyOnWriteArrayList<Object>();
    static UpdateCoordinator updateCoordinator;
    static StateListener stateListener;
    static ActivityTracker activityTracker;
    static LifecycleObserverRegistry classHooks;
    static ThirdPartyImporters thirdPartyImporter;
    static AnrWatchdog anrWatchdog;
    static boolean cachingEnabled;
    /**
     * Used only when cachingEnabled is true; resetCachesAndEnrollments swaps in fresh maps.
     */
    static Map<String, ApptimizeTestInfo> cachedTestInfos = new HashMap<String, ApptimizeTestInfo>();
    static Map<String, Object> cachedValues = new HashMap<String, Object>();
    /**
     * Set on the first setup and never cleared, so a second setup only logs the key and returns.
     */
    private static boolean setupCalled;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean rollout);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    interface StateListener extends MessageListener, ExperimentListener {
    }

    /**
     * Null options make setup use a default ApptimizeOptions.
     */
    public static void setup(Context context, String appKey) {
        setup(context, appKey, null);
    }

    /**
     * setupCalled is set before the log gate check, so if logMessage returns true, setup stops
     * early and a later call cannot retry it.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        BuildFlags.execute(TAG, () -> {
            Context app = context.getApplicationContext();
            ApptimizeOptions chosen = options != null ? options : new ApptimizeOptions();
            synchronized (lock) {
                if (setupCalled) {
                    Logger.warn(TAG, appKey);
                    return;
                }
                setupCalled = true;
                appContext = new AppContext(app);
                logGate = new ConfigCache(app, appContext, true, chosen.isMultiprocessModeEnabled());
                // The same gate that skip() consults; a true result stops the rest of setup.
                if (logGate.logMessage(ApptimizeOptions.LogLevel.WARN, TAG, appKey)) {
                    return;
                }
                logGate.reportPendingEvents(appContext);
                ConfigCache.sendStoredEvents(app, appContext);
                if (chosen.isMultiprocessModeEnabled()) {
                    // The session manager is initialized only in multiprocess mode.
                    appContext.getSessionManager().initialize(app);
                }
                foregroundTracker = new ForegroundTracker(new LifecycleRegistry(app), appContext, logGate);
                eventQueueRegistrar = new Registrar();
                classHooks = new LifecycleObserverRegistry(app.getClassLoader());
                HookManager.initialize(app, appContext, false);
            }
            // Submitted after the lock is released, so the init work never holds the lock.
            ThreadPools.background.execute(new SdkInitTask(appKey, app, new Properties(), chosen, DeviceUtils.createConfig(app)));
        });
    }

    /**
     * Reports whether JUnit is on the class path by trying to load one of its classes.
     */
    static boolean isRunningTests() {
        try {
            Class.forName("org.junit.Test");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Replays buffered events to the current runner; deliverTo clears the buffer afterwards.
     */
    static void flushPendingEvents() {
        synchronized (lock) {
            eventHub.deliverTo(testRunner);
        }
    }

    /**
     * Each step checks its target for null, so this can run before setup has finished.
     */
    static void disable() {
        synchronized (lock) {
            if (logGate != null) {
                logGate.setEnabled(true);
            }
            if (appContext != null) {
                appContext.getSettings().setStorageEnabled(false);
            }
            if (testRunner != null) {
                testRunner.getStore().shutdown();
            }
        }
    }

    /**
     * Swaps in new cache maps instead of clearing them, so maps already returned elsewhere stay as
     * they were; enrollments are cleared only when a runner exists.
     */
    static void resetCachesAndEnrollments() {
        synchronized (lock) {
            cachedTestInfos = new HashMap<String, ApptimizeTestInfo>();
            cachedValues = new HashMap<String, Object>();
            if (testRunner != null) {
                testRunner.getStore().clearEnrollments();
            }
        }
    }

    public static void setCachingEnabled(boolean enabled) {
        BuildFlags.execute(TAG, new ModeToggleRunnable(enabled));
    }

    public static String getConfigValue() {
        return BuildFlags.call(TAG, null, new ConfigValueProvider());
    }

    /**
     * With no runner the value is dropped with a warning, not buffered.
     */
    public static void setConfigValue(String value) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(TAG)) {
                    return;
                }
                if (testRunner != null) {
                    testRunner.setAttributeFor(AttributeType.CONFIG, ApptimizeTestRunner.sharedKey, value);
                } else {
                    Logger.warn(TAG, TAG);
                }
            }
        });
    }

    /**
     * Before the connectivity gate exists, the flag is kept in offlineModeDefault; after that it
     * goes straight to the gate.
     */
    public static void setOfflineMode(boolean offline) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(TAG)) {
                    return;
                }
                if (connectivityGate == null) {
                    offlineModeDefault = offline;
                } else {
                    connectivityGate.setEnabled(offline);
                }
            }
        });
    }

    /**
     * The runner is chosen under the lock, but the test body runs outside it. When skipped or with
     * no runner, the test is invoked directly with null extras. A RuntimeException the test
     * produced is returned by the call and rethrown on the caller's thread.
     */
    public static void runTest(String testName, ApptimizeTest test) {
        RuntimeException error = BuildFlags.call(TAG, null, () -> {
            ApptimizeTestRunner runner;
            synchronized (lock) {
                runner = skip(testName) ? null : testRunner;
            }
            return runner != null ? runner.runTest(testName, test) : ApptimizeTestRunner.invokeTest(test, null, testName, null);
        });
        if (error != null) {
            throw error;
        }
    }

    /**
     * Returns the default when skipped or before a runner exists. With caching on, the first value
     * read for a qualified name is kept: if it was 3 and the runner later yields 5, callers still
     * get 3 until the caches are reset. containsKey makes a cached null count as well.
     */
    @SuppressWarnings("unchecked")
    static <T> T valueOf(ApptimizeVar<T> var) {
        return BuildFlags.call(TAG, var.defaultValue, () -> {
            String key = VarAccessor.getQualifiedName(var);
            synchronized (lock) {
                if (skip(key) || testRunner == null) {
                    return var.defaultValue;
                }
                if (!cachingEnabled) {
                    return testRunner.getVariable(var);
                }
                if (!cachedValues.containsKey(key)) {
                    cachedValues.put(key, testRunner.getVariable(var));
                }
                return (T) cachedValues.get(key);
            }
        });
    }

    /**
     * A null value means a plain event, and a numeric value makes a metric; see Event.deliver.
     */
    public static void track(String eventName) {
        track(new EventHub.Event(eventName, null));
    }

    public static void track(String eventName, double value) {
        track(new EventHub.Event(eventName, value));
    }

    /**
     * Before a runner exists, events wait in eventHub in the order they were tracked.
     */
    private static void track(EventHub.Event event) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(event.name)) {
                    return;
                }
                if (testRunner == null) {
                    eventHub.add(event);
                } else {
                    event.deliver(testRunner);
                }
            }
        });
    }

    public static void setUserAttribute(String name, Object value) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(name)) {
                    return;
                }
                // Goes to the runner if there is one, otherwise to the buffer, and is dropped with
                // a warning when the buffer is null.
                if (testRunner != null) {
                    testRunner.setAttribute(name, value);
                } else if (pendingAttributes != null) {
                    pendingAttributes.put(name, value);
                } else {
                    Logger.warn(TAG, name);
                }
            }
        });
    }

    public static void clearUserAttributes() {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(TAG)) {
                    return;
                }
                if (testRunner != null) {
                    testRunner.clearAttributes(AttributeType.USER_ATTRIBUTES);
                } else if (pendingAttributes != null) {
                    pendingAttributes.clear();
                }
            }
        });
    }

    /**
     * Reads the runner's user attributes when it exists, otherwise the buffered map, and returns
     * null when neither is available.
     */
    public static Object getUserAttribute(String name) {
        return BuildFlags.call(TAG, null, () -> {
            synchronized (lock) {
                if (skip(name)) {
                    return null;
                }
                if (testRunner != null) {
                    return testRunner.getAttributes(AttributeType.USER_ATTRIBUTES).get(name);
                }
                return pendingAttributes != null ? pendingAttributes.get(name) : null;
            }
        });
    }

    /**
     * Returns null when skipped or before a runner exists. With caching on, the cache is filled
     * only while empty, so an empty result is fetched again on the next call. The caller gets a
     * copy, so changes to it never reach the cache.
     */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return BuildFlags.call(TAG, null, () -> {
            synchronized (lock) {
                if (skip(TAG) || testRunner == null) {
                    return null;
                }
                if (!cachingEnabled) {
                    return testRunner.getTestInfos();
                }
                if (cachedTestInfos.isEmpty()) {
                    cachedTestInfos.putAll(testRunner.getTestInfos());
                }
                return new HashMap<String, ApptimizeTestInfo>(cachedTestInfos);
            }
        });
    }

    /**
     * The listener is always stored, even before a runner exists, and is passed to the runner only
     * if it already exists.
     */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(TAG)) {
                    return;
                }
                experimentRunListener = listener;
                if (testRunner != null) {
                    testRunner.addRunListener(listener);
                }
            }
        });
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(TAG)) {
                    return;
                }
                if (testRunner == null) {
                    processedListeners.add(listener);
                } else {
                    testRunner.addProcessedListener(listener);
                }
            }
        });
    }

    /**
     * Removed from both the buffer and the runner, so it works whether or not it was added before
     * the runner existed.
     */
    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (skip(TAG)) {
                    return;
                }
                processedListeners.remove(listener);
                if (testRunner != null) {
                    testRunner.removeProcessedListener(listener);
                }
            }
        });
    }

    public static void flushEvents() {
        BuildFlags.execute(TAG, () -> {
            synchronized (lock) {
                if (!skip(TAG) && testRunner != null) {
                    testRunner.flush();
                }
            }
        });
    }

    /**
     * True only when the gate exists and its verbose logMessage for this message returns true;
     * before setup nothing is skipped.
     */
    private static boolean skip(String message) {
        return logGate != null && logGate.logMessage(ApptimizeOptions.LogLevel.VERBOSE, TAG, message);
    }

    /**
     * Buffer of events recorded before a runner exists; every operation synchronizes on the hub,
     * and events keep their insertion order.
     */
    static class EventHub {
        static class Event {
            final String name;
            final Double value;

            Event(String name, Double value) {
                this.name = name;
                this.value = value;
            }

            void deliver(ApptimizeTestRunner runner) {
                if (value == null) {
                    runner.logEvent(name);
                } else {
                    runner.recordMetric(name, value);
                }
            }
        }

        private final List<Event> pending = new ArrayList<Event>();

        synchronized void add(Event event) {
            pending.add(event);
        }

        synchronized boolean hasPendingEvents() {
            return !pending.isEmpty();
        }

        /**
         * Each event is delivered through its own BuildFlags.execute call, and the list is cleared
         * only after the whole loop.
         */
        synchronized void deliverTo(ApptimizeTestRunner runner) {
            for (Event event : pending) {
                BuildFlags.execute(TAG, () -> event.deliver(runner));
            }
            pending.clear();
        }
    }
}
