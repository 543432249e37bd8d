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
    static final Object lock = new Object();
    static final Object initLock = new Object();
    static int controlFlag = 0;
    static int loopFlag = 0;

    static AppContext appContext;
    static ConfigCache logGate;
    static ApptimizeTestRunner testRunner;
    static ConnectivityGate connectivityGate;
    static Boolean offlineModeDefault;
    static Map<String, Object> pendingAttributes = new HashMap<String, Object>();
    static Map<String, Object> pendingEvents = new HashMap<String, Object>();
    static OnExperimentRunListener experimentRunListeners;
    static List<OnExperimentsProcessedListener> enrollmentListeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    static Registrar eventQueueSettings;
    static ForegroundTracker mainThreadMonitor;
    static final EventHub eventHub = new EventHub();
    static final List<Object> metadataListeners = new CopyOnWriteArrayList<Object>();
    static SessionManager2 updateCoordinator;
    static StateListener stateListener;
    static ActivityTracker activityTracker;
    static LifecycleObserverRegistry classHooks;
    static ThirdPartyImporters thirdPartyImporter;
    static AnrWatchdog anrWatchdog;
    static boolean currentMode;
    static Map<String, ApptimizeTestInfo> cachedStates = new HashMap<String, ApptimizeTestInfo>();
    static Map<String, Object> cachedValues = new HashMap<String, Object>();
    private static boolean setupCalled;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean rollout);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    interface StateListener extends MessageListener, ExperimentListener {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, new Properties());
    }

    static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        Context app = context.getApplicationContext();
        ApptimizeOptions chosen = options != null ? options : new ApptimizeOptions();
        synchronized (lock) {
            if (setupCalled) {
                Logger.warn(TAG, appKey);
                return;
            }
            setupCalled = true;
            Logger.setLevel(chosen.getLogLevel());
            ApptimizeTestRunner.validateProperties(properties);
            appContext = new AppContext(app);
            logGate = new ConfigCache(app, appContext, true, chosen.isMultiprocessModeEnabled());
            if (logGate.logMessage(ApptimizeOptions.LogLevel.WARN, TAG, appKey)) {
                return;
            }
            logGate.reportPendingEvents(appContext);
            ConfigCache.sendStoredEvents(app, appContext);
            if (chosen.isMultiprocessModeEnabled()) {
                appContext.getEventSource().initialize(app);
            }
            mainThreadMonitor = new ForegroundTracker(new LifecycleRegistry(app), appContext, logGate);
            eventQueueSettings = new Registrar();
            classHooks = new LifecycleObserverRegistry(app.getClassLoader());
            HookManager.initialize(app, appContext, false);
        }
        ThreadPools.background.execute(new SdkInitTask(appKey, app, properties, chosen, DeviceUtils.createConfig(app)));
    }

    static boolean isRunningTests() {
        try {
            Class.forName("org.junit.Test");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean skip(String message) {
        return logGate != null && logGate.logMessage(ApptimizeOptions.LogLevel.VERBOSE, TAG, message);
    }

    static void flushPendingEvents() {
        ApptimizeTestRunner runner;
        synchronized (lock) {
            runner = testRunner;
        }
        if (runner != null) {
            for (EventHub.Event event : eventHub.drain()) {
                event.deliver(runner);
            }
        }
    }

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

    static void resetSubject() {
        synchronized (lock) {
            cachedStates = new HashMap<String, ApptimizeTestInfo>();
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

    public static void setOfflineMode(boolean offline) {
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
    }

    public static void runTest(String testName, ApptimizeTest test) {
        ApptimizeTestRunner runner;
        synchronized (lock) {
            runner = skip(testName) ? null : testRunner;
        }
        if (runner == null) {
            Logger.warn(TAG, testName);
            test.baseline();
            return;
        }
        RuntimeException error = runner.runTest(testName, test);
        if (error != null) {
            throw error;
        }
    }

    static <T> T valueOf(ApptimizeVar<T> var) {
        ApptimizeTestRunner runner;
        String key = VarAccessor.getQualifiedName(var);
        synchronized (lock) {
            if (skip(key) || testRunner == null) {
                return var.defaultValue;
            }
            if (currentMode && cachedValues.containsKey(key)) {
                @SuppressWarnings("unchecked")
                T cached = (T) cachedValues.get(key);
                return cached;
            }
            runner = testRunner;
        }
        T value = runner.getVariable(var);
        synchronized (lock) {
            if (currentMode) {
                cachedValues.put(key, value);
            }
        }
        return value;
    }

    public static void track(String eventName) {
        synchronized (lock) {
            if (skip(eventName)) {
                return;
            }
            if (testRunner == null) {
                eventHub.add(eventName, null);
            } else {
                testRunner.removeAttribute(eventName);
            }
        }
    }

    public static void track(String eventName, double value) {
        synchronized (lock) {
            if (skip(eventName)) {
                return;
            }
            if (testRunner == null) {
                eventHub.add(eventName, value);
            } else {
                testRunner.addDouble(eventName, value);
            }
        }
    }

    public static void setUserAttribute(String name, Object value) {
        synchronized (lock) {
            if (skip(name)) {
                return;
            }
            if (testRunner != null) {
                testRunner.setAttribute(name, value);
            } else if (pendingAttributes != null) {
                pendingAttributes.put(name, value);
            } else {
                Logger.warn(TAG, name);
            }
        }
    }

    public static void clearUserAttributes() {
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
    }

    public static Object getUserAttribute(String name) {
        synchronized (lock) {
            if (skip(name)) {
                return null;
            }
            if (testRunner != null) {
                return testRunner.getAttributes(AttributeType.USER_ATTRIBUTES).get(name);
            }
            return pendingAttributes != null ? pendingAttributes.get(name) : null;
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        synchronized (lock) {
            if (skip(TAG) || testRunner == null) {
                return null;
            }
            if (currentMode && !cachedStates.isEmpty()) {
                return new HashMap<String, ApptimizeTestInfo>(cachedStates);
            }
            Map<String, ApptimizeTestInfo> infos = testRunner.getTestInfos();
            if (currentMode) {
                cachedStates.putAll(infos);
            }
            return infos;
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        synchronized (lock) {
            if (skip(TAG)) {
                return;
            }
            experimentRunListeners = listener;
            if (testRunner != null) {
                testRunner.addRunListener(listener);
            }
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (skip(TAG)) {
                return;
            }
            if (testRunner == null) {
                enrollmentListeners.add(listener);
            } else {
                testRunner.addProcessedListener(listener);
            }
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (skip(TAG)) {
                return;
            }
            enrollmentListeners.remove(listener);
            if (testRunner != null) {
                testRunner.removeProcessedListener(listener);
            }
        }
    }

    public static void flushEvents() {
        synchronized (lock) {
            if (skip(TAG) || testRunner == null) {
                return;
            }
            testRunner.flush();
        }
    }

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
                    runner.removeAttribute(name);
                } else {
                    runner.addDouble(name, value);
                }
            }
        }

        private final List<Event> pending = new ArrayList<Event>();
        private ApptimizeTestRunner sink;

        void add(String name, Double value) {
            Event event = new Event(name, value);
            ApptimizeTestRunner runner;
            synchronized (this) {
                runner = sink;
                if (runner == null) {
                    pending.add(event);
                    return;
                }
            }
            event.deliver(runner);
        }

        synchronized boolean hasPendingEvents() {
            return !pending.isEmpty();
        }

        synchronized List<Event> drain() {
            List<Event> events = new ArrayList<Event>(pending);
            pending.clear();
            return events;
        }

        void attach(ApptimizeTestRunner runner) {
            synchronized (this) {
                sink = runner;
            }
            for (Event event : drain()) {
                event.deliver(runner);
            }
        }
    }
}
