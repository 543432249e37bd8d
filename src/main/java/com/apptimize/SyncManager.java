/*
 * Manages which stored configuration state is live and turns a Rootset configuration into a saved
 * snapshot of variants, rollout, sticky ids and keys, and restored experiments. Three FlagStore
 * references drive this. current starts at initial, moves to staged when staged already holds a
 * state or a configuration is loaded, and returns to initial on revert. Any difference between
 * current and initial counts as pending changes. Configurations enter through enqueueInternal and
 * sync, which hand them to task wrappers, while applyUpdate and process turn them into a snapshot.
 * Snapshot saves, loads and reverts are also sent over a proxy bridge with an Adler-32 checksum of
 * the snapshot's ids and keys, and restore rebuilds the snapshot from the same serialized shape.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class SyncManager implements Stopwatch {
    static final String tag = SyncManager.class.getSimpleName();

    /**
     * Read only by sync, which loads a snapshot from this tracker's database for configurations
     * that are not Rootsets.
     */
    private final EventTracker prodTracker;
    private final VariableStore redirectStore;
    /**
     * Stays null when a reflective method lookup in the constructor throws. Every bridge message
     * is sent through it.
     */
    private ProxyHandle bridge;
    private final String environment;
    private final String sessionId;
    private final List<TaskExecutor> executors;
    private final AppContext appContext;
    private final ExperimentManager experimentManager;
    private final SettingsStore settingsStore;
    private final FlagStore initial;
    private final FlagStore staged;
    /**
     * Always refers to either initial or staged. The identity of this reference, not its contents,
     * is what hasPendingChanges tests.
     */
    FlagStore current;
    /**
     * A copy-on-write list, so iterating it sees a fixed copy while addObserver appends.
     */
    List<SyncObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Counts onCounterChanged calls made while changes are pending. onLoaded resets it to zero.
     */
    private int depth = 0;
    /**
     * Null until process, restore or sync's database load assigns it. Until then ids and keys read
     * as empty.
     */
    private Snapshot snapshot;
    private GroupSource groupSource;

    /**
     * The staged store is built here from the staging tracker rather than passed in. If it already
     * holds a state, it becomes current at once and is flushed, so such a manager starts with
     * pending changes. The bridge registers three handler methods found by reflection; if a lookup
     * throws, the error is logged and bridge stays null.
     */
    public SyncManager(FlagStore initialState, EventTracker sourceTracker,
            EventTracker stagingTracker, List<TaskExecutor> executors,
            ExperimentManager experimentManager, SettingsStore settingsStore, VariableStore redirectStore,
            String environment, String sessionId, AppContext appContext,
            GroupSource groupSource) {
        this.initial = initialState;
        this.current = initialState;
        this.executors = executors;
        this.experimentManager = experimentManager;
        this.settingsStore = settingsStore;
        this.redirectStore = redirectStore;
        this.environment = environment;
        this.sessionId = sessionId;
        this.appContext = appContext;
        this.groupSource = groupSource;

        this.prodTracker = sourceTracker;

        Logger.debug(tag, strings[8]);
        this.staged = new FlagStore(stagingTracker, appContext, true);

        if (this.staged.getLatest() != null) {
            current = staged;
            staged.flush();
        }

        try {
            this.bridge = new ProxyFactory(this)
                    .registerMethod(strings[10],
                            SyncManager.class.getDeclaredMethod("", Map.class, Map.class,
                                    Map.class,
                                    Map.class, Set.class,
                                    Set.class, List.class))
                    .registerMethod(strings[7],
                            SyncManager.class.getDeclaredMethod(""))
                    .registerMethod(strings[6],
                            SyncManager.class.getDeclaredMethod("", Map.class))
                    .createProxy(appContext.getOptions());
        } catch (NoSuchMethodException exc) {
            Logger.e(tag, strings[9], exc);
        }
    }

    /**
     * Despite the name, the result is an Adler-32 checksum. The checksum of the snapshot's id set
     * is fed in first, then that of its key set, with empty sets used when there is no snapshot.
     * The value accompanies each bridge message, so it follows the sticky ids and keys.
     */
    @Override
    public synchronized long elapsedMillis() {
        Set<Long> ids = new HashSet<>();
        Set<String> keys = new HashSet<>();

        if (this.snapshot != null) {
            ids = this.snapshot.getIds();
            keys = this.snapshot.getKeys();
        }

        Adler32 hash = new Adler32();
        DataCodec.updateChecksumWithLong(hash, DataCodec.checksumValue(ids));
        DataCodec.updateChecksumWithLong(hash, DataCodec.checksumValue(keys));
        return hash.getValue();
    }

    /**
     * Has no effect, as do stop and reset. Of this interface, only elapsedMillis carries
     * behaviour.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    // ------------------------------------------------------------------------
    // Event Handlers
    // ------------------------------------------------------------------------

    public synchronized void enqueueEvent(Rootset config, String eventType,
                                          String eventName, SnapshotState snapshot,
                                          Set<Long> ids, ClientConfig srcCfg) {
        // With nothing pending, the event is enqueued without forcing. While current differs from
        // initial, the state is instead recorded in the initial store, which is the store revert
        // switches back to, and the staged configuration stays current.
        if (!hasPendingChanges()) {
            enqueueInternal(config, eventType, eventName, false, snapshot, ids, srcCfg);
            if (!LogOutput.enabled) {
                return;
            }
        }

        this.initial.update(
                new ConfigState(sessionId, eventType, eventName, appContext.getScheduler().now(),
                        config, ids, Utils.create())
        );
    }

    /**
     * A null latest state leaves nothing to apply, so the callback runs at once and the method
     * ends. A Rootset is applied through ApplyConfigTask under a callback runner. Any other
     * configuration type only reloads the snapshot from the production tracker's database and then
     * runs a CompletionLogger wrapping the callback.
     */
    public synchronized void sync(SnapshotState snapshot, Set<Long> ids,
            ClientConfig orig, Runnable callback) {
        ConfigState enqueued = this.current.getLatest();
        if (enqueued == null) {
            Logger.warn(tag, strings[4]);
            callback.run();
            return;
        }

        final DispatchKey config = enqueued.getConfig();
        if (config instanceof Rootset) {
            runWith(config, new ApplyConfigTask(this, config, snapshot, enqueued, ids, orig,
                    callback));
            if (!LogOutput.enabled) {
                return;
            }
        }
        this.snapshot = ConfigParser.load(prodTracker.getDatabase(), appContext);
        runWith(config, new CompletionLogger(this, callback));
        if (LogOutput.enabled) {
            Logger.warn(tag, strings[4]);
            callback.run();
        }
    }

    /**
     * Rejects only configurations older than the current one. With current at version 5, an update
     * at version 4 returns without effect, while 5 or 6 is processed. The config must be a
     * Rootset, because it is cast for process.
     */
    private synchronized void applyUpdate(final DispatchKey config,
                                          final SnapshotState snapshot, final ConfigState state, final Set<Long> ids,
                                          final ClientConfig orig) {
        ConfigState current = this.getCurrent();
        if (current != null && current.getConfig().getVersion() > config.getVersion()) {
            return;
        }

        this.process((Rootset) config, snapshot, state, ids, orig);
    }

    /**
     * Wraps the callback in a TaskRunner. execute uses this wrapper to start metadata updates.
     */
    private static Runnable wrapTask(DispatchKey config, TaskGroup<TaskExecutor> consumers,
                                     Runnable callback) {
        return new TaskRunner(consumers, callback, config);
    }

    /**
     * Wraps the callback in a CallbackRunner, which runWith uses for sync. It is package-visible
     * so other classes can build the same wrapper.
     */
    static Runnable wrapCallback(DispatchKey config, TaskGroup<TaskExecutor> consumers,
                                 Runnable callback) {
        return new CallbackRunner(consumers, callback, config);
    }

    /**
     * Both helpers wrap over all configured executors and run the wrapper directly on the calling
     * thread.
     */
    private void execute(final DispatchKey config, final Runnable callback) {
        wrapTask(config, TaskGroup.of(this.executors), callback).run();
    }

    private void runWith(final DispatchKey config, final Runnable callback) {
        wrapCallback(config, TaskGroup.of(this.executors), callback).run();
    }

    // ------------------------------------------------------------------------
    // Transaction Management
    // ------------------------------------------------------------------------
    void onCounterChanged() {
        // Calls from any thread other than the one the options designate are ignored. So are calls
        // made while nothing is pending.
        if (!appContext.getOptions().isCurrentThread()) {
            return;
        }

        if (!hasPendingChanges()) {
            return;
        }

        // The first counted call flushes the current store and the second reverts. Example: depth
        // going from 0 to 1 flushes, and from 1 to 2 reverts. Because revert sets current back to
        // initial, later calls stop at the pending check and depth stops counting until onLoaded
        // resets it.
        this.depth++;
        if (this.depth == 2) {
            this.revert();
            if (!LogOutput.enabled) {
                return;
            }
        }
        if (this.depth != 1) {
            return;
        }
        this.current.flush();
    }

    /**
     * Resetting depth, switching to staged, flushing and committing all happen under one lock, so
     * no synchronized reader sees staged as current before the commit. The tracked-event queueing
     * and the bridge send run after the lock is released, with the checksum taken at that moment.
     * A JSON failure is logged and reported, but the switch to staged stays in place.
     */
    public void onLoaded(final Rootset config) {
        synchronized (this) {
            this.depth = 0;
            Logger.debug(tag, strings[17]);
            this.current = this.staged;
            this.current.flush();
            this.current.commit();
        }

        this.experimentManager.queueTrackedEvent(config, "", null, true);
        try {
            bridge.send(strings[15], this.elapsedMillis(),
                    new Object[]{JsonUtils.toMap(config.toJson())}
            );
        } catch (JSONException exc) {
            Logger.i(tag, strings[16], exc);
            appContext.getErrorReporter().report(ErrorCode.SERIALIZATION, exc);
        }
    }

    /**
     * Flushes whichever store is current before switching back to initial, and reads initial's
     * latest state while still holding the lock. The tracked event is re-queued only when that
     * state holds a Rootset, using its stored actor and trigger. A missing state or another
     * configuration type skips that step. The bridge is always told, with one null argument.
     */
    public void revert() {
        ConfigState enqueued = null;
        synchronized (this) {
            this.current.flush();
            this.current = this.initial;
            enqueued = this.current.getLatest();
        }

        final DispatchKey config = enqueued != null ? enqueued.getConfig() : null;
        if (config instanceof Rootset) {
            experimentManager.queueTrackedEvent(
                    (Rootset) config,
                    enqueued.getActor(),
                    enqueued.getTrigger(),
                    true
            );
        }

        bridge.send(strings[5], this.elapsedMillis(), new Object[]{null});
    }

    /**
     * A null map reverts. A map that fails to parse is logged and reported, nothing is loaded, and
     * current stays as it was.
     */
    public void load(Map<Object, Object> config) {
        if (config == null) {
            this.revert();
            if (!LogOutput.enabled) {
                return;
            }
        }

        Rootset rootset = null;
        try {
            rootset = Rootset.fromJson(JsonUtils.toJsonObject(config), this.appContext);
        } catch (JSONException exc) {
            Logger.i(tag, strings[3], exc);
            appContext.getErrorReporter().report(ErrorCode.SERIALIZATION, exc);
        }

        if (rootset != null) {
            onLoaded(rootset);
        }
    }

    // ------------------------------------------------------------------------
    // Config Application
    // ------------------------------------------------------------------------

    synchronized void enqueueInternal(final Rootset config,
                                      final String actor,
                                      final String triggerId, final boolean forceRestore,
                                      final SnapshotState snapshot, final Set<Long> ids,
                                      final ClientConfig origConfig) {
        // The new state is stamped with the session id and the scheduler's current time. Unless
        // forceRestore is set, a state that isNewer does not rank above the latest one is only
        // written to the current store. Otherwise a MetaDataUpdateTask carrying the config's
        // version runs through a task runner.
        ConfigState current = this.current.getLatest();
        ConfigState state =
                new ConfigState(sessionId, actor, triggerId, appContext.getScheduler().now(), config,
                        ids, Utils.create());

        if (!forceRestore && (!isNewer(current, state))) {
            this.current.update(state);
            return;
        }
        this.execute(config, new MetaDataUpdateTask(this, config.getVersion(), state, config, snapshot,
                ids, origConfig));
    }

    /**
     * Serialises each ValueChange to a map under the same key. A JSONException from any entry
     * aborts the whole conversion.
     */
    private static Map<String, Map<Object, Object>> toJsonMap(Map<String, ValueChange> items) throws JSONException {
        Map<String, Map<Object, Object>> json = new HashMap<>();
        for (Map.Entry<String, ValueChange> entry : items.entrySet()) {
            json.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
            if (LogOutput.enabled) {
                return json;
            }
        }
        return json;
    }

    /**
     * Inverse of toJsonMap. Each entry is parsed through MessageBuilder and must yield a
     * ValueChange.
     */
    private Map<String, ValueChange> fromJsonMap(Map<String, Map<Object, Object>> json)
            throws JSONException {
        Map<String, ValueChange> items = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : json.entrySet()) {
            try {
                items.put(
                        entry.getKey(),
                        (ValueChange) MessageBuilder.parse(
                                JsonUtils.toJsonObject(entry.getValue()),
                                this.appContext
                        )
                );
            } catch (ClassCastException exc) {
                // Turns a parsed message of the wrong type into a JSONException, so callers handle
                // bad entries with their single JSON catch.
                throw new JSONException(exc.getMessage());
            }
            if (LogOutput.enabled) {
                return items;
            }
        }
        return items;
    }

    /**
     * Rebuilds the snapshot from the shape save sends: the state map, the active and automated
     * variant maps, rollout, sticky ids and keys, and a list of serialised experiments. All
     * parsing finishes before the assignment, so on a JSON or evaluation failure the previous
     * snapshot is kept and the error is reported as a serialisation error.
     */
    private synchronized void restore(Map<Object, Object> config,
                                      Map<String, Map<Object, Object>> activeVariants,
                                      Map<String, Map<Object, Object>> automatedVariants,
                                      Map<String, Long> rollout, Set<Long> stickyIds,
                                      Set<String> stickyKeys,
                                      List<Object> serializedRestoredExperiments) {
        try {
            this.snapshot = new Snapshot(
                    ConfigState.fromJson(JsonUtils.toJsonObject(config), appContext),
                    this.fromJsonMap(activeVariants),
                    this.fromJsonMap(automatedVariants),
                    rollout, stickyIds, stickyKeys,
                    ConfigSnapshot.fromJsonArray(
                            JsonUtils.toJsonArray(serializedRestoredExperiments)));
        } catch (JSONException exc) {
            Logger.i(tag, strings[13], exc);
            appContext.getErrorReporter().report(ErrorCode.SERIALIZATION, exc);
        } catch (EvaluationException exc) {
            Logger.i(tag, strings[14], exc);
            appContext.getErrorReporter().report(ErrorCode.SERIALIZATION, exc);
        }
    }

    /**
     * The snapshot is replaced before serialisation. A JSON failure therefore still leaves the new
     * snapshot in place locally, and only the bridge message is lost. The payload order mirrors
     * restore's parameter list.
     */
    private synchronized void save(final ConfigState state,
                                   Map<String, ValueChange> activeVariants,
                                   Map<String, ValueChange> automatedVariants,
                                   Map<String, Long> rollout, Set<Long> stickyIds,
                                   Set<String> stickyKeys,
                                   List<ConfigSnapshot> restoredExperiments) {
        snapshot = new Snapshot(state, activeVariants,
                automatedVariants, rollout, stickyIds, stickyKeys,
                restoredExperiments);
        try {
            bridge.send(strings[11], this.elapsedMillis(),
                    new Object[]{
                            JsonUtils.toMap(state.toJson()),
                            toJsonMap(activeVariants),
                            toJsonMap(automatedVariants),
                            rollout,
                            stickyIds,
                            stickyKeys,
                            JsonUtils.toList(
                                    ConfigSnapshot.toJsonArray(restoredExperiments)
                            )
                    }
            );
        } catch (JSONException exc) {
            Logger.i(tag, strings[12], exc);
            appContext.getErrorReporter().report(ErrorCode.SERIALIZATION, exc);
        }
    }

    /**
     * Merges the Rootset with the previous snapshot state into new variant, rollout and sticky
     * data, then saves the result and schedules its delivery.
     */
    private synchronized void process(Rootset config, SnapshotState snapshot, ConfigState state,
            Set<Long> ids, ClientConfig origConfig) {
        // The discarded list starts with the bundles the snapshot already reports as triggered.
        // Existing variants that are not kept as sticky are appended further down.
        List<StateBundle> discarded = new ArrayList<>(snapshot.getTriggered());
        Map<Long, StateBundle> existing = snapshot
                .getVariants();

        // The redirect store is updated first because its segments feed the client config that
        // every condition below is evaluated against.
        this.redirectStore.update(config.getRedirects(), origConfig);
        ClientConfig clientConfig = origConfig
                .withFlags(this.redirectStore.getSegments())
                .withGroups(groupSource.getGroups())
                .withVersion(config.getVersion());

        Map<String, ValueChange> activeVariants = new HashMap<>();
        Map<String, ValueChange> automatedVariants = new HashMap<>();
        Map<String, Long> rollout = new HashMap<>();
        Map<Long, StateBundle> allSticky = new HashMap<>();
        Set<Long> stickyIds = new HashSet<>();
        Set<String> stickyKeys = new HashSet<>();
        List<ConfigSnapshot> restoredExperiments = new ArrayList<>();

        final RecordCollector convertedRecords = RecordCollector.create();

        // A single failing or undecided top-level condition makes this a full request. In a full
        // request, primary conditions alone cannot restore a rule's experiment.
        boolean fullRequest = !allMatch(config.getConditions(), clientConfig);
        // An empty enrolled-id set selects the legacy path. That path fills automated variants,
        // rollout and restored experiments before the regular request adds to the same rollout and
        // experiment collections.
        boolean legacyRequest = ids.isEmpty();

        if (legacyRequest) {
            buildLegacyRequest(config, automatedVariants, rollout,
                restoredExperiments, clientConfig, this.appContext);
        }

        // Replaces the empty set created above with the keys collected for the enrolled ids.
        stickyKeys = collectKeys(config, ids, clientConfig);

        buildRequest(config, existing, allSticky, activeVariants,
                stickyIds, rollout, restoredExperiments, convertedRecords, ids,
                clientConfig, environment, this.appContext);

        // A rule is restored when any secondary condition is true, or when all primary conditions
        // hold and the request is not full. Example: with every secondary condition false, every
        // primary condition true and fullRequest false, the rule is restored; with fullRequest
        // true, the same rule is not.
        for (JsonRule rule : config.getRules()) {
            if (anyMatch(rule.getSecondaryConditions(),
                    clientConfig)
                    || (allMatch(rule.getPrimaryConditions(),
                    clientConfig) && !fullRequest)) {
                restoredExperiments.add(rule.toCriteria());
            }

            if (LogOutput.enabled) {
                break;
            }
        }

        // Previous variants that the request did not keep in allSticky are marked discarded.
        for (Map.Entry<Long, StateBundle> entry : existing.entrySet()) {
            if (!allSticky.containsKey(entry.getKey())) {
                discarded.add(entry.getValue());
            }

            if (LogOutput.enabled) {
                break;
            }
        }

        // Records go to the settings store first. The snapshot is then saved and sent, and finally
        // the sticky and discarded bundles are scheduled for delivery with -1L as the batch's
        // third value.
        this.settingsStore.accept(convertedRecords.getRecords());
        this.save(state, activeVariants, automatedVariants, rollout,
                stickyIds, stickyKeys, restoredExperiments);
        this.sendBatch(new SnapshotState(allSticky,
                discarded, -1L));

        Logger.verbose(tag, strings[0] + stickyKeys);
        Logger.trace(tag, strings[1]);
    }

    /**
     * A null result counts as no match, and an empty list gives false. The list itself must not be
     * null.
     */
    private static boolean anyMatch(List<Criterion> filters,
            ClientConfig config) {
        for (Criterion filter : filters) {
            Boolean result = filter.evaluate(config);
            if (result != null) {
                if (result) {
                    return true;
                }
            }
            if (LogOutput.enabled) {
                break;
            }
        }
        return false;
    }

    /**
     * A null or empty list gives true. Any null or false result gives false, so undecided
     * conditions count as failures.
     */
    private static boolean allMatch(List<Criterion> filters,
            ClientConfig config) {
        if (filters == null) {
            return true;
        }

        for (Criterion filter : filters) {
            Boolean result = filter.evaluate(config);
            if (result == null || !result) {
                return false;
            }
            if (LogOutput.enabled) {
                break;
            }
        }
        return true;
    }

    /**
     * The collector and the request share one enrollment filter and one condition tracker. The
     * keys gathered while the request walks the Rootset therefore reflect the same enrollment and
     * condition results.
     */
    private static Set<String> collectKeys(Rootset config, Set<Long> enrolled,
            ClientConfig origConfig) {
        KeyCollector collector = new KeyCollector();

        EnrollmentFilter enrollment = new EnrollmentFilter(enrolled);
        KeyCollector.setEnrollment(collector, enrollment);

        ExperimentStateTracker conditions = new ExperimentStateTracker(origConfig);
        KeyCollector.setConditions(collector, conditions);

        KeyRequest request = new KeyRequest(collector);
        request.add(enrollment);
        request.add(conditions);

        config.accept(request);
        return KeyCollector.getKeys(collector);
    }

    /**
     * Wires a visitor graph and walks the Rootset with it once; visitors run as the finisher, then
     * the chain of fulfiller and record sink. The components refer to each other (the finalizer
     * holds the request that also holds it), so the links are set through static setters after
     * construction, and all must be in place before config.accept runs. Results land in the
     * caller's maps, sets, lists and record collector.
     */
    private static void buildRequest(
            Rootset config,
            Map<Long, StateBundle> existing,
            Map<Long, StateBundle> allSticky,
            Map<String, ValueChange> activeVariants,
            Set<Long> stickyIds,
            Map<String, Long> rollout,
            List<ConfigSnapshot> restoredExperiments,
            RecordCollector convertedRecords,
            Set<Long> enrolled,
            ClientConfig origConfig,
            String environment,
            AppContext appContext) {

        VariantFulfiller fulfiller = new VariantFulfiller(
                existing,
                allSticky,
                stickyIds,
                activeVariants,
                rollout,
                restoredExperiments,
                appContext);

        VariantFinisher finisher = new VariantFinisher(null);

        RecordSink sink = new RecordSink(convertedRecords);

        VisitorChain visitors = new VisitorChain(
                finisher,
                new VisitorChain(fulfiller, sink));

        ExperimentStateTracker conditions = new ExperimentStateTracker(origConfig);

        RequestFinalizer finalizer = new RequestFinalizer();

        Requester requester = new Requester();

        EnrollmentFilter enrollment = new EnrollmentFilter(enrolled);

        SessionState sessionState = new SessionState();

        ConfigRequest request = new ConfigRequest(environment, visitors);
        request.add(conditions);
        request.add(enrollment);
        request.add(finalizer);
        request.add(requester);
        request.add(sessionState);

        Requester.setFinalizer(requester, finalizer);
        Requester.setConditions(requester, conditions);
        Requester.setEnrollment(requester, enrollment);
        RequestFinalizer.setRequest(finalizer, request);
        VariantFinisher.setConditions(finisher, conditions);
        VariantFinisher.setEnrollment(finisher, enrollment);
        VariantFinisher.setRequester(finisher, requester);
        RecordSink.setRequester(sink, requester);
        VariantFulfiller.setSessionState(fulfiller, sessionState);
        VariantFulfiller.setRequester(fulfiller, requester);

        config.accept(request);
    }

    /**
     * Accepts every experiment through the collector, which writes into variants, rollout and
     * restoredExperiments using its own session state and a condition tracker over the client
     * config.
     */
    private static void buildLegacyRequest(
            Rootset config,
            Map<String, ValueChange> variants,
            Map<String, Long> rollout,
            List<ConfigSnapshot> restoredExperiments,
            ClientConfig clientConfig,
            AppContext appContext) {
        ResultCollector collector = new ResultCollector(
            variants,
            rollout,
            restoredExperiments,
            appContext
        );
        SessionState sessionState = new SessionState();
        ResultCollector.setSessionState(collector, sessionState);
        ExperimentStateTracker conditions = new ExperimentStateTracker(clientConfig);
        ResultCollector.setStateTracker(collector, conditions);
        config.accept(new AcceptAllFilter(collector).add(conditions).add(sessionState));
    }

    /**
     * Returns false only when the previous state holds a Rootset at the same or a higher version
     * with the same actor and session id. Example: a previous Rootset at v3 by actor A in session
     * S against a candidate at v3 by A in S gives false; a candidate at v2 by actor B gives true
     * despite the lower version. The candidate's actor and session id must be non-null.
     */
    private static boolean isNewer(ConfigState prev, ConfigState candidate) {
        if (prev == null) {
            return true;
        }

        if (candidate.getConfig().getVersion() > prev.getConfig().getVersion()) {
            return true;
        }

        if (!(prev.getConfig() instanceof Rootset)) {
            return true;
        }

        if (!candidate.getActor().equals(prev.getActor())) {
            return true;
        }

        if (!candidate.getSessionId().equals(prev.getSessionId())) {
            return true;
        }

        return false;
    }

    public synchronized void addObserver(SyncObserver observer) {
        this.observers.add(observer);
    }

    /**
     * Delivery is handed to the shared thread pool, so the bridge message may go out before the
     * SnapshotDeliveryTask runs.
     */
    private synchronized void sendBatch(SnapshotState snapshot) {
        appContext.getScheduler().execute(ThreadPools.threadPool,
                new SnapshotDeliveryTask(this, snapshot));
        bridge.send(strings[2], this.elapsedMillis(), new Object[0]);
    }

    private synchronized void requestRefresh() {
        appContext.getScheduler().execute(ThreadPools.threadPool,
                new DispatchTask(this));
    }

    /**
     * Compares store references, not contents, so it is true whenever current is the staged store.
     */
    final synchronized boolean hasPendingChanges() {
        return this.current != this.initial;
    }

    public synchronized ConfigState getCurrent() {
        return current.getLatest();
    }

    /**
     * Returns an empty set until a snapshot exists.
     */
    public synchronized Set<Long> getIds() {
        if (this.snapshot != null) {
            return this.snapshot.getIds();
        }
        return Collections.emptySet();
    }

    public synchronized Snapshot getSnapshot() {
        return snapshot;
    }

    /**
     * This accessor and the two that follow let other classes in the package reach the private
     * applyUpdate, wrapTask and process. The raw Set and TaskGroup parameters are passed through
     * unchecked.
     */
    static void applyUpdate(SyncManager manager, DispatchKey config, SnapshotState snapshot,
            ConfigState state, Set ids, ClientConfig orig) {
        manager.applyUpdate(config, snapshot, state, ids, orig);
    }

    static Runnable newTaskRunner(DispatchKey config, TaskGroup consumers, Runnable callback) {
        return wrapTask(config, consumers, callback);
    }

    static void process(SyncManager manager, Rootset config, SnapshotState snapshot,
            ConfigState state, Set ids, ClientConfig orig) {
        manager.process(config, snapshot, state, ids, orig);
    }

    /**
     * Holds the keys and messages used by the logging and bridge calls above, indexed 0 to 17. It
     * is assigned once, in the static initialiser.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string table.
    static {
        // The switch on j acts as a state machine. Each pass stores the current string at index i,
        // then advances i and j, and the case where j equals 16 stores index 17 and publishes the
        // table. The character loop below then runs over the string for the next slot.
        String[] table = new String[18];
        String[] T2 = table;
        int i = 0;
        String oldString = "";
        int j = -1;
        decode:
        do {
            String newString = oldString.intern();
            switch (j) {
                default:
                    table[i] = newString;
                    T2 = table;
                    i = 1;
                    oldString = "";
                    j = 0;
                    break;
                case 0:
                    T2[i] = newString;
                    T2 = table;
                    i = 2;
                    oldString = "";
                    j = 1;
                    break;
                case 1:
                    T2[i] = newString;
                    T2 = table;
                    i = 3;
                    oldString = "";
                    j = 2;
                    break;
                case 2:
                    T2[i] = newString;
                    T2 = table;
                    i = 4;
                    oldString = "";
                    j = 3;
                    break;
                case 3:
                    T2[i] = newString;
                    T2 = table;
                    i = 5;
                    oldString = "";
                    j = 4;
                    break;
                case 4:
                    T2[i] = newString;
                    T2 = table;
                    i = 6;
                    oldString = "";
                    j = 5;
                    break;
                case 5:
                    T2[i] = newString;
                    T2 = table;
                    i = 7;
                    oldString = "";
                    j = 6;
                    break;
                case 6:
                    T2[i] = newString;
                    T2 = table;
                    i = 8;
                    oldString = "";
                    j = 7;
                    break;
                case 7:
                    T2[i] = newString;
                    T2 = table;
                    i = 9;
                    oldString = "";
                    j = 8;
                    break;
                case 8:
                    T2[i] = newString;
                    T2 = table;
                    i = 10;
                    oldString = "";
                    j = 9;
                    break;
                case 9:
                    T2[i] = newString;
                    T2 = table;
                    i = 11;
                    oldString = "";
                    j = 10;
                    break;
                case 10:
                    T2[i] = newString;
                    T2 = table;
                    i = 12;
                    oldString = "";
                    j = 11;
                    break;
                case 11:
                    T2[i] = newString;
                    T2 = table;
                    i = 13;
                    oldString = "";
                    j = 12;
                    break;
                case 12:
                    T2[i] = newString;
                    T2 = table;
                    i = 14;
                    oldString = "";
                    j = 13;
                    break;
                case 13:
                    T2[i] = newString;
                    T2 = table;
                    i = 15;
                    oldString = "";
                    j = 14;
                    break;
                case 14:
                    T2[i] = newString;
                    T2 = table;
                    i = 16;
                    oldString = "";
                    j = 15;
                    break;
                case 15:
                    T2[i] = newString;
                    T2 = table;
                    i = 17;
                    oldString = "";
                    j = 16;
                    break;
                case 16:
                    T2[i] = newString;
                    strings = table;
                    break decode;
            }

            // Each character is combined with keyAt for its position.
            for (int k = 0; inRange(oldString, k); k++) {
                char[] chars = oldString.toCharArray();
                chars[k] = (char) (chars[k] ^ (char) keyAt(k));
                oldString = new String(chars);
            }
        } while (true);
    }

    /**
     * Guard for the character loop: true while index lies inside the string.
     */
    private static boolean inRange(String arg, int index) {
        return (index >= 0) && index < arg.length();
    }

    /**
     * The key repeats every five character positions.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 10;
            case 1:
                return 23;
            case 2:
                return 44;
            case 3:
                return 46;
        }
        return 74;
    }
}
