/*
 * Holds the current SnapshotState of variants and triggered bundles, versions each change, and
 * pushes a checksum of that state through a dispatcher-bound proxy. The constructor wires a
 * ConfigStore with three handlers, builds two proxies over reflected methods, then loads config.
 * Mutators are synchronized, do nothing after shutdown, bump the version and send the new
 * checksum; applyState accepts only strictly newer versions. On the dispatcher thread update
 * replaces the state directly; from other threads it serializes the state to a map for
 * updateFromJson, which hands it to the fallback proxy there.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VariantStore implements Stopwatch {
    static final String TAG = VariantStore.class.getSimpleName();

    private final ConfigStore configStore;
    /**
     * Set by shutdown and checked first by applyState, removeVariant and both record methods,
     * which then return without touching the state.
     */
    private volatile boolean stopped = false;
    /* package */ SnapshotState state = new SnapshotState();
    /* package */ long lastVersion = -1; // -1 is not a possible version number

    private AppContext appContext;

    private ProxyHandle fallbackSender;

    private ProxyHandle bridge;

    public VariantStore(EventTracker eventTracker, AppContext appContext) {
        this.appContext = appContext;

        // Handlers are registered before start() at the end of the constructor, so the first load
        // already sees all three.
        configStore = new ConfigStore(this, eventTracker, appContext);
        configStore.register(ConfigStore.jsonObjectParser, new RecordHandler(this, appContext));
        configStore.register(ConfigStore.longParser, new StoreHandler(this));
        configStore.register(ConfigStore.jsonObjectParser, new SyncHandler(this, appContext));

        try {
            // bridge exposes three reflected methods and fallbackSender one map-taking method;
            // both proxies are created over the app dispatcher.
            bridge = new ProxyFactory(this).registerMethod("", VariantStore.class.getDeclaredMethod("", long.class))
                    .registerMethod("", VariantStore.class.getDeclaredMethod("", String.class, double.class))
                    .registerMethod("", VariantStore.class.getDeclaredMethod("", String.class, double.class))
                    .createProxy(appContext.getDispatcher());

            fallbackSender = new ProxyFactory(this)
                    .registerMethod("", VariantStore.class.getDeclaredMethod("", Map.class))
                    .createProxy(appContext.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "", e);
        }

        start();
    }

    @Override
    public long elapsedMillis() {
        try {
            // The result is not a time: it is a checksum of the state's JSON turned into a map, so
            // equal contents give equal values. A JSON failure is reported and yields 0.
            return DataCodec.checksumMap(JsonUtils.toMap(state.toJson()));
        } catch (JSONException e) {
            Logger.logException(TAG, "", e);
            appContext.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
        configStore.load();
    }

    @Override
    public void stop() {
        // Must be called on the dispatcher thread; the assertion checks this before the config
        // store refreshes.
        appContext.getDispatcher().assertCurrent();
        configStore.refresh();
    }

    @Override
    public void reset() {
        appContext.getDispatcher().assertCurrent();
        // Sends the current checksum with a null first argument.
        bridge.send(null, elapsedMillis());
    }

    synchronized void markSaved() {
        Logger.verbose(TAG, "saved state " + state.getVersion());
    }

    public synchronized void shutdown() {
        stopped = true;
        configStore.stop();
    }

    protected synchronized SnapshotState getState() {
        return state;
    }

    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    protected synchronized void applyState(SnapshotState newState) {
        boolean shortCircuit = RuntimeFlags.shortCircuit;
        if (stopped) {
            return;
        }

        appContext.getDispatcher().assertCurrent();

        // ensure new state is newer than old state
        if (newState.getVersion() < 0) {
            throw new IllegalStateException("");
        }
        // Example: with lastVersion 4, a version 3 state is dropped with a warning, version 4 is
        // dropped as a repeat, and version 5 is taken and becomes lastVersion. A negative version
        // throws instead.
        if (newState.getVersion() < lastVersion) {
            Logger.warn(TAG, "");
            return;
        }
        if (newState.getVersion() == lastVersion) {
            Logger.info(TAG, "");
            return;
        }
        lastVersion = newState.getVersion();

        HashSet<Object> newTests = new HashSet<Object>();
        // Collects the tests of the incoming triggered bundles; with shortCircuit only the first
        // bundle is looked at.
        for (StateBundle bundle : newState.getTriggered()) {
            newTests.add(bundle.state.getTest());
            if (shortCircuit) break;
        }

        // keep only the bundles whose test is not part of the new state
        boolean testFound = false;
        List<StateBundle> bundles = new ArrayList<StateBundle>();
        // testFound records whether any current bundle shares a test with the incoming ones.
        // Without shortCircuit those bundles are left out; with it the loop stops after the first
        // bundle, which is kept even when it matches.
        for (StateBundle bundle : state.getTriggered()) {
            if (newTests.contains(bundle.state.getTest())) {
                testFound = true;
                if (!shortCircuit) continue;
            }
            bundles.add(bundle);
            if (shortCircuit) break;
        }

        // Only the triggered list is rebuilt, and only when a match was found; variants always
        // come from the current state, not from newState.
        if (testFound) {
            boolean mergeBundles = true;
            // don't bump version if current state matches state we are merging into
            if (state.getVersion() != newState.getVersion()) {
                // Example: current version 2, incoming 5 gives the kept bundles at version 3, and
                // the second merge runs only with shortCircuit.
                state = new SnapshotState(state.getVariants(), bundles, state.getVersion() + 1);
                mergeBundles = shortCircuit;
            }

            if (mergeBundles && !bundles.equals(state.getTriggered())) {
                long version = state.getVersion();

                // don't bump version if the state is changing to a list with no tests
                if (!bundles.isEmpty()) {
                    // When versions already match, a changed non-empty list adds one to the
                    // version, and an empty list keeps the version as it is.
                    version = version + 1;
                }
                state = new SnapshotState(state.getVariants(), bundles, version);
            }
        }

        // Sent for every accepted newer version, even when no bundle matched and the state stayed
        // the same.
        bridge.send(null, elapsedMillis());
    }

    protected synchronized void removeVariant(long variantId) {
        DebugLog.logKeyValueWithStack("", variantId);

        if (stopped) {
            return;
        }

        // An unknown id returns here with no version bump and nothing sent.
        StateBundle bundle = state.getVariants().get(variantId);
        DebugLog.logKeyValue("", bundle);
        if (bundle == null) {
            return;
        }

        bundle.validate();
        // The bundle is validated first, then the version goes up, then the checksum is sent
        // together with the id.
        bumpVersion();

        bridge.send("", elapsedMillis(), variantId);
    }

    protected synchronized void recordDouble(String key, double value) {
        boolean shortCircuit = RuntimeFlags.shortCircuit;
        if (stopped) {
            return;
        }

        for (StateBundle bundle : state.getVariants().values()) {
            Logger.verbose(TAG, "" + bundle.state.getName() + "");
            // Every variant bundle's metadata records the value; with shortCircuit only the first
            // one does.
            bundle.meta.recordValue(key, value);
            if (shortCircuit) break;
        }

        bumpVersion();

        bridge.send("", elapsedMillis(), key, value);
    }

    protected synchronized void recordPendingDouble(String key, double value) {
        boolean shortCircuit = RuntimeFlags.shortCircuit;
        if (stopped) {
            return;
        }

        for (StateBundle bundle : state.getVariants().values()) {
            Logger.verbose(TAG, "" + bundle.state.getName() + "");
            // Same pattern as recordDouble, but the value is recorded as pending.
            bundle.meta.recordPendingValue(key, value);
            if (shortCircuit) break;
        }

        bumpVersion();

        bridge.send("", elapsedMillis(), key, value);
    }


    // Bumps the version of the snapshot state without changing its contents.
    private synchronized void bumpVersion() {
        // Reuses the current variants and triggered list; callers already hold the lock, and
        // Java's reentrant monitors allow the nested synchronized call.
        state = new SnapshotState(state.getVariants(), state.getTriggered(), state.getVersion() + 1L);
    }

    /**
     * Synchronized SDK-internal method that updates the VariantStore from cached map or json
     */
    protected synchronized void update(Map<Long, StateBundle> variants, List<StateBundle> triggered) {
        // A null argument keeps that part of the current state, so update(null, list) replaces
        // only the triggered bundles.
        if (variants == null) {
            variants = state.getVariants();
        }
        if (triggered == null) {
            triggered = state.getTriggered();
        }

        if (!appContext.getDispatcher().isCurrentThread()) {
            try {
                // Off the dispatcher the state is not changed here: it is built with version -1,
                // serialized to a map and passed to updateFromJson, which on this thread forwards
                // it to the fallback proxy.
                SnapshotState newState = new SnapshotState(variants, triggered, -1L);
                updateFromJson(JsonUtils.toMap(newState.toJson()));
            } catch (JSONException e) {
                Logger.info(TAG, "");
                appContext.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            }
            return;
        }

        // On the dispatcher the state is replaced with the version raised by one, and the config
        // store then refreshes.
        state = new SnapshotState(variants, triggered, state.getVersion() + 1);
        if (appContext.getDispatcher().isCurrentThread()) {
            configStore.refresh();
        }
    }

    private synchronized void updateFromJson(Map<Object, Object> eventData) {
        if (appContext.getDispatcher().isCurrentThread()) {
            try {
                // On the dispatcher the map is parsed back and given to update, which on this
                // thread replaces the state directly.
                SnapshotState newState = SnapshotState.fromJson(JsonUtils.toJsonObject(eventData), appContext);
                update(newState.getVariants(), newState.getTriggered());
                return;
            } catch (JSONException e) {
                Logger.info(TAG, "");
                appContext.getErrorReporter().report(ErrorCode.JSON_ERROR, e);

                // SnapshotState parse error, assume bad data
                if (!RuntimeFlags.shortCircuit) return;
            }
        }

        // hand the data to the fallback sender when it is not handled here
        fallbackSender.invoke("", eventData);
    }
}
