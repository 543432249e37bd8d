/*
 * Coordinates experiment enrollment, event tracking and data upload for an Android app around one
 * SyncManager. The constructor wires the stores together, restores enrolled ids from the saved
 * ConfigState and starts a first refresh. A refresh hands the current report, enrolled ids and a
 * ClientConfig to the core's sync; its SyncCallback then runs applyUpdates when a current state
 * exists, or flushAfterSync when none does, and then a continuation that persists state. Tracking
 * methods record statistics in the VariantStore, queue records in the EventQueue, notify observers
 * and ask the ClientSession to flush. Most state is guarded by the instance monitor, and the
 * volatile shutdown flag is checked first so that later calls do nothing.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The instance monitor is the lock for this class: most methods are synchronized, and the rest
 * take it in explicit blocks around their shared-state work.
 */
public class ExperimentManager {
    static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Decoded text used by fixed index for log messages, breadcrumbs, map keys and reflective
     * names; it is filled once when the class loads.
     */
    private static final String[] stringTable;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        // Each entry is decoded by XOR-ing its characters with a repeating five-value key
        char[] key = {12, 56, 1, 21, 100};
        // Decoding writes into a separate array, and the field is assigned only after every entry
        // is done.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // The key index wraps with the modulo, so position 6 uses key[1] and position 10
                // uses key[0].
                chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
            }
            // Interning makes equal decoded strings share one instance; comparisons elsewhere
            // still use equals.
            decoded[index] = new String(chars).intern();
        }
        stringTable = decoded;
    }

    final EventQueue dataQueue;
    final ClientSession eventDispatcher;
    final boolean dryRun;


    /**
     * May be null. enrollAndNotify then schedules no RunListenerTask, and notifyRunListener reads
     * it under the lock before calling it.
     */
    private Apptimize.OnExperimentRunListener runListener;
    /**
     * Copy-on-write, so ProcessedListenersTask can iterate on a pool thread while listeners are
     * added or removed; an iteration in progress sees the list as it was when it began.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners;
    private final SyncManager experimentCore;
    private final MetricStore participantStore;
    private final Context appContext;
    private final VariantStore statsRecorder;
    private final Settings settings;
    private final VariableStore userInfoStore;
    private final MetadataFetcher filterSource;
    private final CodeBlockStore rolloutEvaluator;
    private final ContextProvider contextProvider;
    private final String appKey;
    private SettingsStore timeSource;
    private AppContext config;
    private final boolean trackOnly;
    private final FlagStore stateStore;
    /**
     * Number of started but not yet stopped activities. adjustActivityCount changes it only on the
     * platform thread, which is why it has no lock.
     */
    private int activityCount = 0;
    private final ResultStore overrideStore;
    /**
     * Proxy used to re-run adjustActivityCount on the platform thread; it stays null if the method
     * lookup in the constructor fails.
     */
    private ProxyHandle lifecycleHook;
    private final AsyncExecutor asyncExecutor;
    /**
     * Volatile so the unsynchronized early checks in methods such as runExperiment and
     * addTrackingItems see a shutdown made under the lock on another thread. Nothing in this class
     * sets it back to false.
     */
    volatile boolean shutdown = false;
    /**
     * Copy-on-write so listeners can be added while getListeners callers iterate.
     */
    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<>();

    volatile Snapshot latest;

    /**
     * Copy-on-write so notifyObservers and notifyEvent can iterate with or without the manager
     * lock held.
     */
    private List<EventListener> eventObservers = new CopyOnWriteArrayList<>();
    /**
     * Ids whose run has already been logged in the current configuration. applyUpdates clears it
     * after each sync, and runExperiment and enrollByName use the boolean result of add to queue
     * an action only once per id.
     */
    private final Set<Long> runningIds = new HashSet<Long>();
    /**
     * Locally held enrollment ids, passed to every sync and event enqueue and written back by
     * persistEnrollments. This is a separate set from getEnrolledIds, which asks the core.
     */
    private final Set<Long> enrolledIds;

    /**
     * Order matters here. Reflection lookup happens before any sync so reportToAnalytics can use
     * it, the core is built before the dispatcher and observers are attached, and enrolledIds is
     * restored before refreshExperiments passes it to sync.
     */
    public ExperimentManager(FlagStore stateStore,
                             EventQueue dataQueue,
                             MetricStore participantStore,
                             VariantStore statsRecorder,
                             ResultStore overrideStore,
                             VariableStore userInfoStore,
                             MetadataFetcher filterSource,
                             CodeBlockStore rolloutEvaluator,
                             Apptimize.OnExperimentRunListener runListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             ContextProvider contextProvider,
                             String userId,
                             String appKey,
                             Map<String, Object> customVariables,
                             Map<String, Object> customSegments,
                             EventTracker tracker,
                             EventTracker backupTracker,
                             TaskExecutor featureFlagLoader,
                             ClientSession eventDispatcher,
                             Context appContext,
                             AppContext config,
                             SettingsStore timeSource,
                             boolean dryRun,
                             boolean trackOnly) {

        settings = config.getSettings();

        this.stateStore = stateStore;
        this.dataQueue = dataQueue;
        this.participantStore = participantStore;
        this.statsRecorder = statsRecorder;
        this.overrideStore = overrideStore;
        this.userInfoStore = userInfoStore;
        this.filterSource = filterSource;
        this.rolloutEvaluator = rolloutEvaluator;
        this.contextProvider = contextProvider;
        this.appKey = appKey;
        this.eventDispatcher = eventDispatcher;
        this.appContext = appContext;
        this.config = config;
        this.runListener = runListener;
        // The caller's list is copied into a copy-on-write list; a null argument leaves the list
        // empty rather than null.
        this.processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.dryRun = dryRun;
        this.timeSource = timeSource;
        this.trackOnly = trackOnly;
        this.asyncExecutor = new AsyncExecutor(ThreadPools.executor);

        initReflection();

        try {
            // Registers the lifecycle method with the platform proxy so adjustActivityCount can
            // forward calls made off the platform thread. If lookup fails the error is only logged
            // and lifecycleHook stays null.
            lifecycleHook = new ProxyFactory(this)
                .registerMethod(
                    stringTable[4],
                    ExperimentManager.class.getDeclaredMethod("", Integer.class))
                .createProxy(config.getPlatform());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, stringTable[5], e);
        }

        // Filter changes are reported back to this manager through the listener.
        filterSource.setChangeListener(new FilterChangeListener(this));

        // start up experimentCore
        List eventTransformers = new ArrayList();
        // The transformer list is handed to SyncManager in this order: timestamps from the
        // settings store, the filter source's transformer, then the feature flag loader.
        eventTransformers.add(new TimestampTransformer(timeSource));
        eventTransformers.add(filterSource.getTransformer());
        eventTransformers.add(featureFlagLoader);

        this.experimentCore = new SyncManager(stateStore,
                tracker,
                backupTracker,
                eventTransformers,
                this,
                timeSource,
                userInfoStore,
                appKey,
                userId,
                config,
                filterSource.getFilterConfig());

        // The dispatcher is attached before the first refresh, so flushes requested during that
        // refresh reach a dispatcher bound to this manager.
        eventDispatcher.attach(this);

        // CoreListener feeds snapshot statistics back into the VariantStore and turns refresh
        // requests from the core into refreshExperiments calls.
        experimentCore.addObserver(new CoreListener(this));

        // Attempt to restore enrolledIds from storage
        ConfigState lastDownloadState = stateStore.load();
        if (lastDownloadState != null) {
            enrolledIds = lastDownloadState.getEnrolledIds();
            Logger.info(TAG, stringTable[6] + enrolledIds.toString());
        } else {
            enrolledIds = new HashSet<>();
        }

        // The first refresh applies the caller's custom variables and segments and, through
        // PersistStateTask, saves persisted settings data when it completes.
        refreshExperiments(customVariables, customSegments);
    }

    synchronized void refreshExperiments(Map<String, Object> customVariables,
                                Map<String, Object> customSegments) {
        // Every plain refresh ends by persisting state through PersistStateTask.
        refreshExperimentsThen(customVariables, customSegments, new PersistStateTask(this));
    }

    private synchronized void refreshExperimentsThen(Map<String, Object> customVariables,
                                    Map<String, Object> customSegments,
                                    Runnable continuation) {

        // The user-attribute update runs first and stands alone, so it is applied even when the
        // segment update below reports no change.
        boolean attributesChanged = overrideStore.setAttributes(AttributeType.USER_ATTRIBUTES, customVariables);

        // The segment call sits on the left of ||, so it always runs; attributesChanged ends true
        // when either store update reported a change.
        if (overrideStore.setAttributes(AttributeType.USER_SEGMENTS, customSegments) || attributesChanged) {
            attributesChanged = true;
        }

        // One report object is captured and given to both sync and the callback, so the follow-up
        // step works on the same report that was synced.
        final SnapshotState currentReport = statsRecorder.getState();

        experimentCore.sync(currentReport,
                enrolledIds,
                getClientConfig(),
                new SyncCallback(this,
                        attributesChanged,
                        currentReport,
                        continuation));
    }

    /**
     * Runs after a sync that left no current state. Rollout data is refreshed only when a snapshot
     * exists, and merge records are queued only for enrolled ids that still resolve to an
     * experiment.
     */
    private synchronized void flushAfterSync(final boolean attributesChanged, final SnapshotState currentReport) {
        Logger.debug(TAG, stringTable[0]);

        Snapshot snapshot = getSnapshot();
        if (snapshot != null) {
            rolloutEvaluator.update(snapshot);
        }

        if (attributesChanged) {
            final List<ExperimentRecord> experimentRecords = new LinkedList<ExperimentRecord>();
            for (Long id : getEnrolledIds()) {
                if (getExperimentById(id) != null) {
                    experimentRecords.add(toRecord(id));
                }
            }
            dataQueue.queueMerge(getEnrolledIds(), experimentRecords);
        }

        // Upload only if the report is newer than the origin time or data is still pending
        if (currentReport.getVersion() <= statsRecorder.getLastVersion() && !dataQueue.hasPending()) {
            return;
        }
        eventDispatcher.flushNow();
    }

    private synchronized void applyUpdates(final boolean attributesChanged, final SnapshotState currentReport) {

        // Clearing lets every experiment queue its run action once again under the new
        // configuration.
        runningIds.clear();

        // Only enrolled ids that resolve to an experiment in the current rootset become records,
        // because toRecord needs a non-null experiment.
        final List<ExperimentRecord> experimentRecords = new LinkedList<ExperimentRecord>();
        for (Long id : getEnrolledIds()) {
            if (getExperimentById(id) != null) {
                experimentRecords.add(toRecord(id));
            }
        }

        // When attributes changed, -1 is queued in place of the configuration version; otherwise
        // the snapshot carries the current config version. SyncCallback calls this only after it
        // has seen a non-null current state.
        if (attributesChanged) {
            dataQueue.queueSnapshot(-1, getEnrolledIds(), experimentRecords);
        } else {
            int experimentVersion = getCurrentState().getConfig().getVersion();
            dataQueue.queueSnapshot(experimentVersion, getEnrolledIds(), experimentRecords);
        }

        // Rollouts are refreshed and the report's variants and triggered data stored before
        // context variables are read.
        rolloutEvaluator.update(getSnapshot());
        statsRecorder.update(currentReport.getVariants(), currentReport.getTriggered());

        Map<String, Object> overrideVariables;

        // If the context provider throws a RuntimeException, an empty map is used so the update
        // still completes.
        try {
            overrideVariables = contextProvider.getVariables();
        }
        catch (RuntimeException e) {
            Logger.debugError(TAG, stringTable[61], e);

            overrideVariables = new HashMap<>();
        }

        // A second merge of the same records is queued only when the context variables stored in
        // overrideStore actually changed.
        if (overrideStore.setAttributes(AttributeType.CONTEXT_VARIABLES, overrideVariables)) {
            dataQueue.queueMerge(getEnrolledIds(), experimentRecords);
        }

        // The flush is scheduled before the update and processed-listener tasks are submitted to
        // the shared pool, so those tasks run on pool threads after this method returns.
        eventDispatcher.scheduleFlush();

        scheduleUpdate();
        scheduleRunnable();
    }

    final synchronized void scheduleUpdate() {
        ThreadPools.threadPool.submit(new UpdateCallback(this));
    }

    final synchronized void scheduleRunnable() {
        ThreadPools.threadPool.submit(new ProcessedListenersTask(this));
    }

    /**
     * Collects the attributes, segments, filters, current time and config version that sync and
     * event processing judge experiments against; the version is 0 before any state exists.
     */
    final synchronized ClientConfig getClientConfig() {
        int configVersion = 0;
        if (getCurrentState() != null) {
            configVersion = getCurrentState().getConfig().getVersion();
        }

        return new ClientConfig(contextProvider, getOverrides(),
                getDefaultAttributes(),
                getSegments(), getSegmentList(), getFilters(),
                timeSource.now(),
                configVersion);
    }

    /**
     * The id is added, the experiments are re-synced with no attribute changes, and the new
     * enrollment set is then written into the saved state.
     */
    public synchronized void enroll(Long id) {
        if (shutdown) {
            return;
        }

        enrolledIds.add(id);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistEnrollments();
    }

    /**
     * Same sequence as enroll, with the id removed.
     */
    public synchronized void unenroll(Long id) {
        if (shutdown) {
            return;
        }

        enrolledIds.remove(id);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistEnrollments();
    }

    /**
     * Same sequence as enroll, with every id dropped.
     */
    public synchronized void clearEnrollments() {
        if (shutdown) {
            return;
        }

        enrolledIds.clear();
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistEnrollments();
    }

    /**
     * Runs under the lock and is reached from TrackedEventTask on the async executor. It passes
     * the current report, enrollment set and client config along with the event.
     */
    synchronized void processTrackedEvent(Rootset rootset,
                                          String eventName,
                                          String eventValue,
                                          boolean processNewExperiments) {
        if (shutdown) {
            return;
        }

        experimentCore.enqueueInternal(rootset, eventName, eventValue, processNewExperiments, statsRecorder.getState(), enrolledIds, getClientConfig());
    }


    /**
     * Not synchronized, so the caller does not wait on the manager lock; the work happens later in
     * processTrackedEvent.
     */
    void queueTrackedEvent(
            final Rootset rootset,
            final String eventName,
            final String eventValue,
            final boolean processNewExperiments) {
        asyncExecutor.execute(new TrackedEventTask(this, rootset,
                        eventName, eventValue, processNewExperiments));
    }

    /**
     * Synchronous counterpart of queueTrackedEvent that uses the core's public enqueue path.
     */
    public synchronized void processEvent(Rootset rootset, String eventName, String eventValue) {
        if (shutdown) {
            return;
        }

        experimentCore.enqueueEvent(rootset, eventName, eventValue, statsRecorder.getState(), enrolledIds, getClientConfig());
    }

    public synchronized void applyRootset(Rootset rootset) {
        if (shutdown) {
            return;
        }

        experimentCore.onLoaded(rootset);
    }

    public synchronized void reprocess() {
        if (shutdown) {
            return;
        }

        experimentCore.revert();
    }

    public synchronized void addExperimentListener(ExperimentListener listener) {
        experimentListeners.add(listener);
    }

    public synchronized void addEventObserver(EventListener observer) { eventObservers.add(observer); }

    /**
     * Only updates an existing saved state. With nothing saved it logs a notice and writes
     * nothing, so enrollments made before the first save are not stored here.
     */
    public synchronized void persistEnrollments() {
        if (shutdown) {
            return;
        }

        ConfigState oldState = stateStore.load();

        if (oldState == null) {
            Logger.notice(TAG, stringTable[27]);
            return;
        }

        ConfigState newState = oldState.withEnrolledIds(
            enrolledIds);

        stateStore.save(newState);
    }

    /**
     * Copies the settings' persisted data into the saved state; like persistEnrollments it needs
     * an existing saved state and does nothing otherwise.
     */
    public synchronized void persistState() {
        if (shutdown) {
            return;
        }

        ConfigState oldState = stateStore.load();

        if (oldState == null) {
            Logger.notice(TAG, stringTable[1]);
            return;
        }

        ConfigState newState = oldState.withPersistedData(settings.getPersistedData());
        stateStore.save(newState);
    }

    /**
     * Reads straight from storage and returns null when no state has been saved.
     */
    public synchronized Long getStoredId() {
        ConfigState state = stateStore.load();
        if (state != null) {
            return state.getStoredId();
        } else {
            return null;
        }
    }

    /**
     * Called with +1 on activity start and -1 on stop. Off the platform thread it forwards itself
     * through lifecycleHook and returns, so the counter is only touched on one thread. When
     * starting one activity and stopping it brings the count from 1 back to 0, the core is told
     * under the manager lock.
     */
    private void adjustActivityCount(Integer increment) {
        Logger.trace(TAG, stringTable[23] + increment);
        if (!config.getPlatform().isCurrentThread()) {
            lifecycleHook.invoke(stringTable[24], increment);
            return;
        }
        activityCount += increment;
        Logger.trace(TAG, stringTable[25] + activityCount);
        if (activityCount == 0) {
            synchronized (ExperimentManager.this) {
                experimentCore.onCounterChanged();
            }
        }
    }

    /**
     * Only the started and stopped callbacks of LifecycleCallback change state; the counter
     * therefore follows visible activities.
     */
    public void attachLifecycle(LifecycleSource lifecycle) {
        lifecycle.addCallback(new LifecycleCallback(this));
    }

    /**
     * Hands the items to the queue without taking the manager lock.
     */
    public void addTrackingItems(List<AttributeMap> items) {
        if (shutdown) {
            return;
        }

        dataQueue.queueRecords(items);
    }

    /**
     * Tells the queue these items have been sent.
     */
    public void removeTrackingItems(List<AttributeMap> items) {
        if (shutdown) {
            return;
        }
        dataQueue.onBatchSent(items);
    }

    /**
     * Looks the key up first in the snapshot's variants and then in its alternates. An alternate
     * is still returned, but an alert is logged, with different text for a DefaultVariant. The
     * finally block notifies observers after the lock is released, on every return path where the
     * key mapped to an experiment id; a null snapshot or unmapped key notifies no one.
     */
    public ValueChange getVariantForKey(String key) {
        if (shutdown) {
            return null;
        }

        Long experimentId = null;
        try {
            synchronized (ExperimentManager.this) {

                Snapshot snapshot = getSnapshot();

                if (snapshot == null) {
                    return null;
                }

                // Set before any return below, so the finally block sees the id whether the
                // variant or the alternate is returned.
                experimentId = snapshot.getExperimentIds().get(key);

                ValueChange variant = snapshot.getVariants().get(key);

                if (variant != null) {
                    return variant;
                }

                variant = snapshot.getAlternates().get(key);

                if (variant != null) {

                    if (variant instanceof DefaultVariant) {
                        Logger.alert(TAG, stringTable[45] + MessageBuilder.format(key) + stringTable[44]);
                    } else {
                        Logger.alert(TAG, stringTable[43] + MessageBuilder.format(key) + stringTable[42]);
                    }
                }

                return variant;
            }
        } finally {
            if (experimentId != null) {
                notifyObservers(experimentId);
            }
        }
    }

    /**
     * Iterates the copy-on-write list, so observers may be added during notification without
     * disturbing this loop.
     */
    private void notifyObservers(long experimentId) {
        for (EventListener observer : eventObservers) {
            observer.onExperimentAccessed(experimentId);
        }
    }

    private void notifyEvent(String eventName, EventType type, Map<String, Object> args) {
        for (EventListener observer : eventObservers) {
            observer.onEvent(eventName, type, args);
        }
    }

    /**
     * Needs a snapshot whose root config is a Rootset; otherwise it returns without reporting.
     * Rollouts go to reportToAnalytics on the calling thread, while the run listener is called
     * later through the async executor so listener code runs outside this lock.
     */
    private synchronized void enrollAndNotify(Long experimentId, boolean isRollout) {
        Snapshot snapshot = getSnapshot();
        if (snapshot == null) {
            return;
        }
        ConfigState state = snapshot.getRoot();

        Rootset rootset = null;
        DispatchKey configurationData = state.getConfig();
        if (configurationData instanceof Rootset) {
            rootset = (Rootset) configurationData;
        } else {
            return;
        }

        BasicExperimentInfo experimentInfo = rootset.getExperiment(experimentId);

        if (isRollout) {
            reportToAnalytics(experimentInfo);
        }

        if (runListener != null && experimentInfo != null) {
            asyncExecutor.execute(new RunListenerTask(this,
                    experimentInfo,
                    isRollout));
        }
    }

    /**
     * The listener is read under the lock but called after the block ends, so the callback does
     * not run while holding the manager monitor.
     */
    private void notifyRunListener(BasicExperimentInfo experimentInfo, boolean isRollout) {
        Apptimize.OnExperimentRunListener listenerCopy;
        synchronized (ExperimentManager.this) {
            listenerCopy = runListener;
        }
        if (listenerCopy != null) {
            listenerCopy.onExperimentRun(experimentInfo.getExperimentName(),
                                         experimentInfo.getVariantName(),
                                         isRollout);
        }
    }

    /**
     * Acts only when the key has a variant in the snapshot and its experiment is in the current
     * rootset. The run listener is notified on each call, but the action record, variant counts
     * and flush happen only the first time since the last sync, when runningIds.add returns true.
     */
    public synchronized void enrollByName(String key) {
        if (shutdown) {
            return;
        }

        Long experimentId = null;

        Snapshot snapshot = getSnapshot();
        if (snapshot == null) {
            return;
        }

        experimentId = snapshot.getExperimentIds().get(key);

        if (experimentId == null) {
            return;
        }

        if (snapshot.getVariants().containsKey(key) && getExperimentById(experimentId) != null) {
            boolean isRollout = rolloutEvaluator.isRollout(experimentId, getExperimentById(experimentId).getVariantIndex());

            enrollAndNotify(experimentId, isRollout);

            if (runningIds.add(experimentId)) {
                statsRecorder.removeVariant(experimentId);
                dataQueue.queueAction(toRecord(experimentId));
                recordVariantCounts(experimentId);

                eventDispatcher.scheduleFlush();
            }
        }
    }

    /**
     * Returns null when there is no current state, the config is not a Rootset, or the rootset
     * lacks the id.
     */
    private BasicExperimentInfo getExperimentById(long experimentId) {
        ConfigState state = experimentCore.getCurrent();
        if (state == null) {
            return null;
        }
        DispatchKey configurationData = state.getConfig();
        if (!(configurationData instanceof Rootset)) {
            return null;
        }
        Rootset rootset = (Rootset) configurationData;
        return rootset.getExperiment(experimentId);
    }

    /**
     * Callers check getExperimentById for non-null first, because a missing experiment would fail
     * here.
     */
    private ExperimentRecord toRecord(long id) {
        BasicExperimentInfo experiment = getExperimentById(id);
        return new ExperimentRecord(experiment.getId(), experiment.getVariantId(), experiment.getVariantIndex());
    }

    /**
     * Stores the variant index under two VARIANT_VALUES keys, one built from experiment id and
     * variant id and one from group id and variant id; both are written if either is missing. An
     * index of -1 skips recording. The writes go through setAttributes, which returns early for
     * VARIANT_VALUES, so they trigger no re-sync.
     */
    private void recordVariantCounts(long experimentId) {
        BasicExperimentInfo experimentInfo = getExperimentById(experimentId);
        if (experimentInfo.getVariantIndex() != -1) {
            final String key = "" + experimentId + "" + experimentInfo.getVariantId();
            final String allKey = "" + experimentInfo.getGroupId() + "" + experimentInfo.getVariantId();

            if (overrideStore.getAttribute(AttributeType.VARIANT_VALUES, key) == null || overrideStore.getAttribute(AttributeType.VARIANT_VALUES, allKey) == null) {
                Logger.detail(TAG, stringTable[32] + key + stringTable[30] + allKey + stringTable[33] + String.valueOf(experimentInfo.getVariantIndex()));
                setAttribute(AttributeType.VARIANT_VALUES, key, new Integer(experimentInfo.getVariantIndex()));
                setAttribute(AttributeType.VARIANT_VALUES, allKey, new Integer(experimentInfo.getVariantIndex()));
            } else {
                Logger.detail(TAG, stringTable[31]);
            }
        }
    }

    /**
     * A repeat call within one configuration, where runningIds.add returns false, only re-notifies
     * the run listener for enrolled ids and returns without notifying observers. A first call
     * clears stored variant data, queues an action and notifies when the id is enrolled and known,
     * and the finally block then notifies observers even if that work throws.
     */
    public void runExperiment(long experimentId) {
        if (shutdown) {
            Breadcrumbs.add(stringTable[49] + experimentId);
            return;
        }

        Breadcrumbs.add(stringTable[46] + experimentId);

        synchronized (ExperimentManager.this) {
            if (!runningIds.add(experimentId)) {
                Breadcrumbs.addWithValue(stringTable[50], experimentId);
                if (getEnrolledIds().contains(experimentId)) {
                    Breadcrumbs.addWithValue(stringTable[47], experimentId);
                    enrollAndNotify(experimentId, false);
                }
                return;
            }
        }

        try {
            synchronized (ExperimentManager.this) {
                statsRecorder.removeVariant(experimentId);

                if (getEnrolledIds().contains(experimentId) && getExperimentById(experimentId) != null) {
                    Breadcrumbs.addWithValue(stringTable[48], experimentId);

                    dataQueue.queueAction(toRecord(experimentId));

                    boolean isRollout = rolloutEvaluator.isRollout(experimentId, getExperimentById(experimentId).getVariantIndex());
                    enrollAndNotify(experimentId, isRollout);
                    recordVariantCounts(experimentId);
                }

                eventDispatcher.scheduleFlush();
            }
        } finally {
            notifyObservers(experimentId);
        }
    }

    /**
     * Records the value as a statistic, queues a CUSTOM event carrying it under one detail key,
     * and notifies observers, all under the lock.
     */
    public void recordMetric(String eventName, double value) {
        if (shutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            statsRecorder.recordDouble(eventName, value);

            Map<String, Object> details = new HashMap<String, Object>();
            details.put(stringTable[26], value);

            dataQueue.queueNamedEvent(eventName, EventType.CUSTOM, details);
            notifyEvent(eventName, EventType.CUSTOM, details);

            eventDispatcher.scheduleFlush();
        }
    }

    /**
     * Counts the event as 1.0 and queues it with an empty detail map.
     */
    public void logEvent(String eventName) {
        if (shutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            statsRecorder.recordDouble(eventName, 1.0);

            Map<String, Object> emptyDetails = new HashMap<String, Object>();
            dataQueue.queueNamedEvent(eventName, EventType.CUSTOM, emptyDetails);
            notifyEvent(eventName, EventType.CUSTOM, emptyDetails);

            eventDispatcher.scheduleFlush();
        }
    }

    /**
     * A null name throws before any work; observers are notified before the lock is taken. SUBSET
     * and STATE_CHANGE events are queued but add no statistic, while other types record 1.0 under
     * the type's prefix joined with the name from buildEventName.
     */
    public void logEventWithType(String baseEventName, EventType type, Map<String, Object> args) {
        if (shutdown) {
            return;
        }

        if (baseEventName == null) throw new NullPointerException(stringTable[40]);

        notifyEvent(baseEventName, type, args);

        synchronized (ExperimentManager.this) {
            if (type != EventType.SUBSET && type != EventType.STATE_CHANGE) {
                String statTag = type.getV3Prefix() + buildEventName(baseEventName, type, args);
                statsRecorder.recordDouble(statTag, 1.0);
            }

            dataQueue.queueNamedEvent(baseEventName, type, args);
            eventDispatcher.scheduleFlush();
        }
    }

    /**
     * For STRUCTURED and COMPOSITE types the name is assembled from entries in args, and later
     * parts get a separator only when something was already added; args must be non-null for these
     * types. If none of the checked keys are present the name keeps its initial value, so the
     * statistic tag is just the type prefix. All other types use the base name unchanged.
     */
    private static String buildEventName(String baseEventName, EventType type, Map<String, Object> args) {
        String eventName = "";

        if (type == EventType.STRUCTURED ||
            type == EventType.COMPOSITE) {
            if (args.containsKey(stringTable[21])) {
                eventName += args.get(stringTable[14]);
            }
            if (stringTable[8].equals(args.get(stringTable[10]))) {
                if (args.containsKey(stringTable[20])) {
                    if (eventName.length() > 0) {
                        eventName += stringTable[9];
                    }
                    eventName += args.get(stringTable[22]);
                }
            } else if (stringTable[7].equals(args.get(stringTable[16]))) {
                if (args.containsKey(stringTable[12])) {
                    if (eventName.length() > 0) {
                        eventName += stringTable[13];
                    }
                    eventName += args.get(stringTable[18]);
                }
            }

            if (args.containsKey(stringTable[11])) {
                if (eventName.length() > 0) {
                    eventName += stringTable[17] + args.get(stringTable[19]) + "";
                } else {
                    eventName += args.get(stringTable[15]);
                }
            }
        } else {
            eventName = baseEventName;
        }
        return eventName;
    }

    /**
     * Queues the data only; no statistic is recorded and no observer is told.
     */
    public void recordData(String dataName, Map<String, Object> properties) {
        if (shutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            dataQueue.queueEvent(dataName, properties);
            eventDispatcher.scheduleFlush();
        }
    }

    /**
     * Unlike logEvent, observers are notified before the lock is taken.
     */
    public void trackEvent(String eventName) {
        if (shutdown) {
            return;
        }

        Map<String, Object> emptyDetails = new HashMap<String, Object>();
        notifyEvent(eventName, EventType.CUSTOM, emptyDetails);

        synchronized (ExperimentManager.this) {
            statsRecorder.recordDouble(eventName, 1.0);
            dataQueue.queueNamedEvent(eventName, EventType.CUSTOM, emptyDetails);
            eventDispatcher.scheduleFlush();
        }
    }

    /**
     * Uses recordPendingDouble rather than recordDouble, but otherwise queues and notifies like
     * recordMetric.
     */
    public void recordValue(String eventName, double value) {
        if (shutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            statsRecorder.recordPendingDouble(eventName, value);

            Map<String, Object> details = new HashMap<String, Object>();
            details.put(stringTable[41], value);
            dataQueue.queueNamedEvent(eventName, EventType.CUSTOM, details);
            notifyEvent(eventName, EventType.CUSTOM, details);

            eventDispatcher.scheduleFlush();
        }
    }

    /**
     * Every input is captured under the lock and the network upload runs outside it, so other
     * calls are not blocked during IO. It returns early when there is no current state or the
     * config lists no tracking items. On a non-null connection the captured report is applied and
     * only the pending records loaded before the upload are passed to handleUploadResult.
     */
    public void uploadData() {
        if (shutdown) {
            return;
        }

        ConfigState state;
        SnapshotState uploadedReport;
        Map<String, Object> uploadedDeviceProperties;
        Map<String, Object> uploadedUserAttributes;
        long uploadedOriginTime;
        List<JSONObject> uploadedPendingRecords;
        List<AttributeMap> items;

        synchronized (ExperimentManager.this) {
            state = experimentCore.getCurrent();
            if (state == null) {
                Logger.fine(TAG, stringTable[2]);
                return;
            }
            uploadedReport = statsRecorder.getState();
            uploadedDeviceProperties = overrideStore.getDeviceProperties();
            uploadedUserAttributes = overrideStore.getUserAttributes();
            uploadedOriginTime = statsRecorder.getLastVersion();
            uploadedPendingRecords = dataQueue.loadPending();

            // Give up now -- there is nothing to report
            items = state.getConfig().getTrackingItems();
            if (items == null || items.size() == 0) {
                Logger.fine(TAG, stringTable[3]);
                return;
            }
        }

        HttpURLConnection connection = eventDispatcher.upload(
                        items,
                        state,
                        uploadedReport,
                        uploadedDeviceProperties,
                        uploadedUserAttributes,
                        uploadedOriginTime,
                        uploadedPendingRecords,
                        getSnapshot());

        if (connection != null) {
            statsRecorder.applyState(uploadedReport);

            dataQueue.handleUploadResult(uploadedPendingRecords, connection);
        }
    }

    /**
     * The flag is set before the queue, recorder and dispatcher are stopped, so calls arriving
     * during shutdown already see it.
     */
    public synchronized void shutdown() {
        shutdown = true;
        dataQueue.shutdown();
        statsRecorder.shutdown();
        eventDispatcher.stop();
    }

    /**
     * Returns a fresh empty list after shutdown or before any snapshot exists.
     */
    public synchronized List<BasicExperimentInfo> getExperiments() {
        if (shutdown) {
            return new ArrayList<BasicExperimentInfo>();
        }

        Snapshot snapshot = experimentCore.getSnapshot();

        if (snapshot == null) {
            return new ArrayList<BasicExperimentInfo>();
        }

        return snapshot.getExperiments();
    }

    public  synchronized ConfigState getCurrentState() {
        return experimentCore.getCurrent();
    }

    // User attributes

    public synchronized void setUserAttribute(String key, Object value) {
        setAttribute(AttributeType.USER_ATTRIBUTES, key, value);
    }

    /**
     * Wraps the pair in a SingleEntryMap so single values take the same change-detection path as
     * bulk updates.
     */
    public synchronized void setAttribute(AttributeType attributeType, String key, Object value) {
        setAttributes(attributeType, new SingleEntryMap(this, key, value));
    }

    /**
     * Nothing further happens unless the store reports a change. A change to any type other than
     * VARIANT_VALUES under a Rootset config re-syncs with empty maps and then persists state
     * through AttributesChangedTask.
     */
    public synchronized void setAttributes(AttributeType attributeType, Map<String,Object> attributes) {
        if (shutdown) {
            return;
        }

        if (overrideStore.setAttributes(attributeType,attributes)) {
            ConfigState currentState = experimentCore.getCurrent();

            // Always return immediately if this is a variant value change
            if (attributeType == AttributeType.VARIANT_VALUES || currentState == null) {
                return;
            }
            // Do a full sync only if the current configuration is a rootset
            if (!(currentState.getConfig() instanceof Rootset)) {
                return;
            }
            refreshExperimentsThen(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new AttributesChangedTask(this));
        }
    }

    /**
     * The store is cleared even when nothing was set, and a re-sync follows whenever the current
     * config is a Rootset.
     */
    public synchronized void clearAttributes(AttributeType attributeType) {
        if (shutdown) {
            return;
        }
        overrideStore.clearAttributes(attributeType);

        ConfigState currentState = experimentCore.getCurrent();

        // Do a full sync only if the current configuration is a rootset
        if (currentState == null || !(currentState.getConfig() instanceof Rootset)) {
            return;
        }
        refreshExperimentsThen(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new AttributesClearedTask(this));

    }

    private Method trackEventMethod = null;
    private Method setExperimentsMethod = null;

    /**
     * Looks up a class and two static methods by name. If the class is missing both fields stay
     * null; if a method is missing one or both stay null, and reportToAnalytics then does nothing.
     */
    private synchronized void initReflection() {
        try {
            Class<?> clazz = Class.forName(stringTable[59]);
            trackEventMethod = clazz.getDeclaredMethod(stringTable[60], String.class, Map.class);
            setExperimentsMethod = clazz.getDeclaredMethod(stringTable[56], String.class, String[].class);

            Logger.info(TAG, stringTable[57]);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, stringTable[55]);
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, stringTable[58]);
        }
    }

    /**
     * Runs only when both methods were found and trackOnly is true. It sends one event naming the
     * experiment and variant, then replaces the reported experiment list with every test the user
     * took part in. invoke with a null target calls the static methods.
     */
    public synchronized void reportToAnalytics(BasicExperimentInfo experimentInfo) {
        if (trackEventMethod == null || setExperimentsMethod == null || !trackOnly) {
            return;
        }

        try {
            String prefix = stringTable[34];

            String experimentName = experimentInfo.getExperimentName();
            String variantName = experimentInfo.getVariantName();

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(stringTable[39], experimentInfo.getExperimentName());
            attributes.put(stringTable[38], experimentInfo.getVariantName());
            attributes.put(stringTable[36], experimentName + "" + variantName);
            trackEventMethod.invoke(null, prefix, attributes);

            Map<String, ApptimizeTestInfo> tests  = getTestInfos();
            ArrayList<String> hashList = new ArrayList<String>();
            for (String testName : tests.keySet()) {
                ApptimizeTestInfo testInfo = tests.get(testName);
                if (testInfo.userHasParticipated()) {
                    hashList.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
            }

            setExperimentsMethod.invoke(null, prefix, hashList.toArray(new String[hashList.size()]));

        } catch (IllegalAccessException e) {
            Logger.warn(TAG, stringTable[35]);
        } catch (InvocationTargetException e) {
            Logger.warn(TAG, stringTable[37]);
        }
    }

    /**
     * Builds one entry per enrolled id, as reported by the core, that resolves in the current
     * rootset; unknown ids are logged and skipped. Entries are keyed by experiment name, so two
     * experiments with the same name keep only the last one. Missing dates stay null and a missing
     * variant value becomes 0.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> result = new HashMap<String, ApptimizeTestInfo>();

        ConfigState state = experimentCore.getCurrent();

        if (state == null) {
            return Collections.<String, ApptimizeTestInfo>unmodifiableMap(result);
        }
        DispatchKey configurationData = state.getConfig();

        if (!(configurationData instanceof Rootset)) {
            return Collections.<String, ApptimizeTestInfo>unmodifiableMap(result);
        }
        Rootset rootset = (Rootset) configurationData;
        Map<Long, Long> experimentRollouts = rolloutEvaluator.getRolloutTimes();

        for (Long experimentId : getEnrolledIds()) {
            BasicExperimentInfo experimentInfo = rootset.getExperiment(experimentId);
            if (experimentInfo == null) {
                Logger.warn(TAG, stringTable[28] + experimentId + stringTable[29]);
            } else {
                Date rolloutDate = null;
                if (experimentRollouts.containsKey(experimentId)) {
                    rolloutDate = new Date(experimentRollouts.get(experimentId));
                }

                Date enrolledDate = null;
                if (experimentInfo.getEnrolledTime() != null) {
                    enrolledDate = new Date(experimentInfo.getEnrolledTime());
                }

                String key = "" + experimentId + "" + experimentInfo.getVariantId();
                Integer numericValue = (Integer) overrideStore.getAttribute(AttributeType.VARIANT_VALUES, key);
                if (numericValue == null) {
                    numericValue = 0;
                }

                ApptimizeTestInfo testInfo = new ApptimizeTestInfo(experimentInfo.getExperimentName(),
                        experimentInfo.getGroupId(),
                        experimentInfo.getVariantName(),
                        experimentId,
                        enrolledDate,
                        rolloutDate,
                        rolloutEvaluator.getRolloutState(experimentId),
                        experimentInfo.getVariantId(),
                        experimentInfo.getVariantIndex(),
                        numericValue);
                result.put(experimentInfo.getExperimentName(), testInfo);
            }
        }

        return Collections.<String, ApptimizeTestInfo>unmodifiableMap(result);
    }

    /**
     * Returns, for each experiment id, an unmodifiable map of that experiment's basic details.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentDetails() {
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>();

        ConfigState state = experimentCore.getCurrent();

        if (state == null) {
            return Collections.<Long, Map<String, Object>>unmodifiableMap(result);
        }
        DispatchKey configurationData = state.getConfig();

        if (!(configurationData instanceof Rootset)) {
            return Collections.<Long, Map<String, Object>>unmodifiableMap(result);
        }
        Rootset rootset = (Rootset) configurationData;

        // Covers every experiment in the rootset, not just enrolled ones.
        for (BasicExperimentInfo experimentInfo : rootset.getExperiments()) {
            Map<String, Object> details = new HashMap<String, Object>();
            details.put(stringTable[53], experimentInfo.getId());
            details.put(stringTable[52], experimentInfo.getVariantName());
            details.put(stringTable[54], experimentInfo.getGroupId());
            details.put(stringTable[51], experimentInfo.getExperimentName());
            result.put(experimentInfo.getId(), Collections.<String, Object>unmodifiableMap(details));
        }

        return Collections.<Long, Map<String, Object>>unmodifiableMap(result);
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * A null listener stops later run notifications, because notifyRunListener and enrollAndNotify
     * check for null.
     */
    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    /**
     * Comes from the core, which can differ from the local enrolledIds set that enroll and
     * unenroll change.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return experimentCore.getIds();
    }

    public synchronized ContextProvider getContextProvider() {
        return contextProvider;
    }

    public synchronized Snapshot getSnapshot() {
        return experimentCore.getSnapshot();
    }

    /**
     * Read-only view, so callers cannot change the store's user attributes through it.
     */
    public synchronized Map<String, Object> getOverrides() {
        return Collections.<String,Object>unmodifiableMap(overrideStore.getUserAttributes());
    }
    public synchronized Map<String, Object> getDefaultAttributes() {
        return overrideStore.getDefaultAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeGroup attributesType) {
        return overrideStore.getAttributesFor(attributesType);
    }

    public synchronized Map<String, Object> getAttributesByType(AttributeType attributesType) {
        return overrideStore.getAttributesOfType(attributesType);
    }

    public synchronized Map<String, Boolean> getSegments() {
        return Collections.<String,Boolean>unmodifiableMap(userInfoStore.getSegments());
    }

    public synchronized Map<String, Set<String>> getFilters() {
        return Collections.<String,Set<String>>unmodifiableMap(filterSource.getFilters());
    }

    public synchronized List<Map<String, Object>> getSegmentList() {
        return Collections.<Map<String, Object>>unmodifiableList(participantStore.getEntries());
    }

    List<ExperimentListener> getListeners() {
        return experimentListeners;
    }

    /**
     * Runs when the core finishes a sync. It does nothing after shutdown, picks applyUpdates or
     * flushAfterSync by whether a current state exists, and then runs the continuation if one was
     * given.
     */
    static final class SyncCallback implements Runnable {
        private final ExperimentManager manager;
        private final boolean attributesChanged;
        private final SnapshotState report;
        private final Runnable continuation;

        SyncCallback(ExperimentManager manager, boolean attributesChanged, SnapshotState report, Runnable continuation) {
            this.manager = manager;
            this.attributesChanged = attributesChanged;
            this.report = report;
            this.continuation = continuation;
        }

        @Override
        public void run() {
            if (manager.shutdown) {
                return;
            }
            if (manager.getCurrentState() != null) {
                manager.applyUpdates(attributesChanged, report);
            } else {
                manager.flushAfterSync(attributesChanged, report);
            }
            if (continuation != null) {
                continuation.run();
            }
        }
    }

    /**
     * Continuation that saves persisted settings data into the stored state.
     */
    static class PersistStateTask implements Runnable {
        private final ExperimentManager manager;

        PersistStateTask(ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            manager.persistState();
        }
    }

    /**
     * Adds no behaviour; it runs persistState like its parent.
     */
    static final class AttributesChangedTask extends PersistStateTask {
        AttributesChangedTask(ExperimentManager manager) {
            super(manager);
        }
    }

    /**
     * Adds no behaviour; it runs persistState like its parent.
     */
    static final class AttributesClearedTask extends PersistStateTask {
        AttributesClearedTask(ExperimentManager manager) {
            super(manager);
        }
    }

    /**
     * Submitted to the shared pool after each applyUpdates, so processed listeners run off the
     * caller's thread.
     */
    static final class ProcessedListenersTask implements Runnable {
        private final ExperimentManager manager;

        ProcessedListenersTask(ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
                listener.onExperimentsProcessed();
            }
        }
    }

    static final class CoreListener implements SyncObserver {
        private final ExperimentManager manager;

        CoreListener(ExperimentManager manager) {
            this.manager = manager;
        }

        /**
         * The report update happens under the manager lock and is skipped after shutdown.
         */
        @Override
        public void onSnapshot(SnapshotState state) {
            synchronized (manager) {
                if (!manager.shutdown) {
                    manager.statsRecorder.update(state.getVariants(), state.getTriggered());
                }
            }
        }

        /**
         * refreshExperiments takes the lock itself, so only the shutdown check runs unlocked here.
         */
        @Override
        public void onRefresh() {
            if (!manager.shutdown) {
                manager.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
            }
        }
    }

    /**
     * Only start and stop events change the activity count; the other callbacks are empty.
     */
    static final class LifecycleCallback implements Application.ActivityLifecycleCallbacks {
        private final ExperimentManager manager;

        LifecycleCallback(ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            manager.adjustActivityCount(1);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            manager.adjustActivityCount(-1);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Carries the event arguments from queueTrackedEvent to processTrackedEvent on the async
     * executor.
     */
    static final class TrackedEventTask implements Runnable {
        private final ExperimentManager manager;
        private final Rootset rootset;
        private final String eventName;
        private final String eventValue;
        private final boolean processNewExperiments;

        TrackedEventTask(ExperimentManager manager, Rootset rootset, String eventName, String eventValue,
                boolean processNewExperiments) {
            this.manager = manager;
            this.rootset = rootset;
            this.eventName = eventName;
            this.eventValue = eventValue;
            this.processNewExperiments = processNewExperiments;
        }

        @Override
        public void run() {
            manager.processTrackedEvent(rootset, eventName, eventValue, processNewExperiments);
        }
    }

    /**
     * Carries the experiment and rollout flag to notifyRunListener on the async executor.
     */
    static final class RunListenerTask implements Runnable {
        private final ExperimentManager manager;
        private final BasicExperimentInfo experimentInfo;
        private final boolean isRollout;

        RunListenerTask(ExperimentManager manager, BasicExperimentInfo experimentInfo, boolean isRollout) {
            this.manager = manager;
            this.experimentInfo = experimentInfo;
            this.isRollout = isRollout;
        }

        @Override
        public void run() {
            manager.notifyRunListener(experimentInfo, isRollout);
        }
    }

    /**
     * HashMap created with initial capacity 1 and holding the single key and value given.
     */
    static final class SingleEntryMap extends HashMap<String, Object> {
        SingleEntryMap(ExperimentManager manager, String key, Object value) {
            super(1);
            put(key, value);
        }
    }
}
