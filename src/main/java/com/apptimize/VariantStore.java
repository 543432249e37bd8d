package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VariantStore implements Stopwatch {
    static final String TAG = VariantStore.class.getSimpleName();

    private final ConfigStore variantRecordLoop;
    private volatile boolean stopped = false;
    /* package */ SnapshotState state = new SnapshotState();
    /* package */ long lastVersion = -1; // -1 is not a possible version number

    private AppContext config;

    private ProxyHandle fallbackSender;

    private ProxyHandle ms;

    public VariantStore(EventTracker eventTracker, AppContext appConfig) {
        config = appConfig;

        variantRecordLoop = new ConfigStore(this, eventTracker, appConfig);
        variantRecordLoop.register(ConfigStore.jsonObjectField, new RecordHandler(this, appConfig));
        variantRecordLoop.register(ConfigStore.longField, new StoreHandler(this));
        variantRecordLoop.register(ConfigStore.jsonObjectField, new SyncHandler(this, appConfig));

        try {
            ms = new ProxyFactory(this).registerMethod("", VariantStore.class.getDeclaredMethod("", long.class))
                    .registerMethod("", VariantStore.class.getDeclaredMethod("", String.class, double.class))
                    .registerMethod("", VariantStore.class.getDeclaredMethod("", String.class, double.class))
                    .createProxy(appConfig.getDispatcher());

            fallbackSender = new ProxyFactory(this)
                    .registerMethod("", VariantStore.class.getDeclaredMethod("", Map.class))
                    .createProxy(appConfig.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "", e);
        }

        start();
    }

    @Override
    public long elapsedMillis() {
        try {
            return DataCodec.checksumMap(JsonUtils.toMap(state.toJson()));
        } catch (JSONException e) {
            Logger.logException(TAG, "", e);
            config.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
        variantRecordLoop.load();
    }

    @Override
    public void stop() {
        config.getDispatcher().assertCurrent();
        variantRecordLoop.refresh();
    }

    @Override
    public void reset() {
        config.getDispatcher().assertCurrent();
        ms.send(null, elapsedMillis());
    }

    synchronized void markSaved() {
        Logger.verbose(TAG, "saved state " + state.getVersion());
    }

    public synchronized void shutdown() {
        stopped = true;
        variantRecordLoop.stop();
    }

    protected synchronized SnapshotState getState() {
        return state;
    }

    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    protected synchronized void applyState(SnapshotState newState) {
        boolean z = RuntimeFlags.shortCircuit;
        if (stopped) {
            return;
        }

        config.getDispatcher().assertCurrent();

        // ensure new state is newer than old state
        if (newState.getVersion() < 0) {
            throw new IllegalStateException("");
        }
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
        for (StateBundle bundle : newState.getTriggered()) {
            newTests.add(bundle.state.getTest());
            if (z) break;
        }

        // keep only the bundles whose test is not part of the new state
        boolean testFound = false;
        List<StateBundle> bundles = new ArrayList<StateBundle>();
        for (StateBundle bundle : state.getTriggered()) {
            if (newTests.contains(bundle.state.getTest())) {
                testFound = true;
                if (!z) continue;
            }
            bundles.add(bundle);
            if (z) break;
        }

        if (testFound) {
            boolean mergeBundles = true;
            // don't bump version if current state matches state we are merging into
            if (state.getVersion() != newState.getVersion()) {
                state = new SnapshotState(state.getVariants(), bundles, state.getVersion() + 1);
                mergeBundles = z;
            }

            if (mergeBundles && !bundles.equals(state.getTriggered())) {
                long version = state.getVersion();

                // don't bump version if the state is changing to a list with no tests
                if (!bundles.isEmpty()) {
                    version = version + 1;
                }
                state = new SnapshotState(state.getVariants(), bundles, version);
            }
        }

        ms.send(null, elapsedMillis());
    }

    protected synchronized void removeVariant(long variantId) {
        DebugLog.logKeyValueWithStack("", variantId);

        if (stopped) {
            return;
        }

        StateBundle bundle = state.getVariants().get(variantId);
        DebugLog.logKeyValue("", bundle);
        if (bundle == null) {
            return;
        }

        bundle.validate();
        bumpVersion();

        ms.send("", elapsedMillis(), variantId);
    }

    protected synchronized void recordDouble(String key, double value) {
        boolean z = RuntimeFlags.shortCircuit;
        if (stopped) {
            return;
        }

        for (StateBundle bundle : state.getVariants().values()) {
            Logger.verbose(TAG, "" + bundle.state.getName() + "");
            bundle.meta.recordValue(key, value);
            if (z) break;
        }

        bumpVersion();

        ms.send("", elapsedMillis(), key, value);
    }

    protected synchronized void recordPendingDouble(String key, double value) {
        boolean z = RuntimeFlags.shortCircuit;
        if (stopped) {
            return;
        }

        for (StateBundle bundle : state.getVariants().values()) {
            Logger.verbose(TAG, "" + bundle.state.getName() + "");
            bundle.meta.recordPendingValue(key, value);
            if (z) break;
        }

        bumpVersion();

        ms.send("", elapsedMillis(), key, value);
    }


    // Bumps the version of the snapshot state without changing its contents.
    private synchronized void bumpVersion() {
        state = new SnapshotState(state.getVariants(), state.getTriggered(), state.getVersion() + 1L);
    }

    /**
     * Synchronized SDK-internal method that updates the VariantStore from cached map or json
     */
    protected synchronized void update(Map<Long, StateBundle> variants, List<StateBundle> triggered) {
        if (variants == null) {
            variants = state.getVariants();
        }
        if (triggered == null) {
            triggered = state.getTriggered();
        }

        if (!config.getDispatcher().isCurrentThread()) {
            try {
                SnapshotState newState = new SnapshotState(variants, triggered, -1L);
                Map<Object, Object> jsonMap = JsonUtils.toMap(newState.toJson());
                updateFromJson(jsonMap);
            } catch (JSONException e) {
                Logger.info(TAG, "");
                config.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            }
            return;
        }

        long cachedVersion = state.getVersion() + 1;
        state = new SnapshotState(variants, triggered, cachedVersion);
        if (config.getDispatcher().isCurrentThread()) {
            variantRecordLoop.refresh();
        }
    }

    private synchronized void updateFromJson(Map<Object, Object> eventData) {
        if (config.getDispatcher().isCurrentThread()) {
            try {
                SnapshotState newState = SnapshotState.fromJson(JsonUtils.toJsonObject(eventData), config);
                update(newState.getVariants(), newState.getTriggered());
                return;
            } catch (JSONException e) {
                Logger.info(TAG, "");
                config.getErrorReporter().report(ErrorCode.JSON_ERROR, e);

                // SnapshotState parse error, assume bad data
                if (!RuntimeFlags.shortCircuit) return;
            }
        }

        // hand the data to the fallback sender when it is not handled here
        fallbackSender.invoke("", eventData);
    }
}
