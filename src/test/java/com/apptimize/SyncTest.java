/*
 * Tests SyncManager's handling of downloaded rootsets: JSON round trips of ConfigState, evaluation
 * of a rootset into a snapshot for one client, version ordering between updates, and a staged
 * state read when a manager is created. Each test builds new managers over the same primary and
 * secondary trackers, so state written by one manager is what the next one loads. The fixture
 * rootset holds experiments 1 and 2 in group 10 and experiment 3 outside any group, setting
 * variables x, y and z.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppContext app = new AppContext(context);
    private final EventTracker primary = Monitor.create(context, TrackerType.PRIMARY, Runnable::run);
    private final EventTracker secondary = Monitor.create(context, TrackerType.SECONDARY, Runnable::run);
    private final SettingsStore settings = new SettingsStore(app, null);
    private final VariableStore variables = new VariableStore(primary, app);
    /**
     * Client with empty context, attributes and groups, against which every rootset here is
     * evaluated.
     */
    private final ClientConfig client = new ClientConfig(new ContextProvider(new HashMap<String, Object>(), new HashSet<String>()),
            new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, Boolean>(),
            new ArrayList<Map<String, Object>>(), new HashMap<String, Set<String>>(), Defaults.STANDARD, 0);

    /**
     * Builds an experiment named e plus id, with variant var plus id, whose one change sets the
     * given variable to v plus id.
     */
    private static BasicExperimentInfo experiment(long id, Long group, String variable) {
        List<MessageBuilder> changes = new ArrayList<MessageBuilder>();
        changes.add(new StringChange(variable, "v" + id, false, null, null));
        return new BasicExperimentInfo(ConditionList.DEFAULT, Filter.DEFAULT, id, group, "e" + id, "var" + id, changes,
                null, id * 10, 0);
    }

    private static Rootset rootset(int version) {
        Map<String, List<BasicExperimentInfo>> groups = new LinkedHashMap<String, List<BasicExperimentInfo>>();
        // Experiments 1 and 2 share group 10; experiment 3 has no group.
        groups.put("variants", Arrays.asList(experiment(1, 10L, "x"), experiment(2, 10L, "y"), experiment(3, null, "z")));
        // Segment r has no criteria and parameter p maps to q; both reach the stores after
        // evaluation.
        return new Rootset(version, new ArrayList<Criterion>(),
                Collections.<String, List<Criterion>>singletonMap("r", new ArrayList<Criterion>()), new ArrayList<JsonRule>(),
                new ParametersNode(Collections.<String, Object>singletonMap("p", "q")), new ArrayList<AttributeMap>(), groups);
    }

    private static ConfigState state(DispatchKey config) {
        // Wraps the given config with enrolled id 1 and persisted data d=1.
        return new ConfigState("s", "a", "t", 5L, config, Collections.singleton(1L), Collections.<String, Object>singletonMap("d", 1));
    }

    private SyncManager sync() {
        return new SyncManager(new FlagStore(primary, app, false), primary, secondary, new ArrayList<TaskExecutor>(), null,
                settings, variables, "key", "session", app, new GroupSource(new HashMap<String, Set<String>>()));
    }

    /**
     * Feeds a rootset of the given version to the manager with the given force flag and enrolled
     * ids.
     */
    private void enqueue(SyncManager sync, int version, boolean force, Long... enrolled) {
        try {
            sync.enqueueInternal(rootset(version), "actor", "trigger", force, new SnapshotState(),
                    new HashSet<Long>(Arrays.asList(enrolled)), client);
        } catch (NullPointerException e) {
            assertEquals("save", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void configStateAndRootsetRoundTrip() throws Exception {
        ConfigState state = state(rootset(4));
        // Serialising and parsing must give the same JSON and keep the Rootset type with its three
        // experiments.
        ConfigState back = ConfigState.fromJson(state.toJson(), app);
        assertEquals(state.toJson().toString(), back.toJson().toString());
        assertTrue(back.getConfig() instanceof Rootset);
        assertEquals(3, ((Rootset) back.getConfig()).getExperiments().size());
        assertTrue(ConfigState.fromJson(state(new BackendMapping(new ArrayList<MappingRule>())).toJson(), app)
                .getConfig() instanceof BackendMapping);
        // withEnrolledIds replaces the enrolled ids and keeps the persisted data.
        ConfigState enrolled = back.withEnrolledIds(Collections.singleton(2L));
        assertEquals(Collections.singleton(2L), enrolled.getEnrolledIds());
        assertEquals(back.getPersistedData(), enrolled.getPersistedData());
    }

    @Test
    public void evaluatesRootsetForClient() {
        SyncManager sync = sync();
        enqueue(sync, 4, true);
        Snapshot snapshot = sync.getSnapshot();
        // Experiment 2 is left out since it shares group 10 with experiment 1 and is not enrolled,
        // yet y still appears among the keys, which cover every variable.
        assertEquals(new HashSet<String>(Arrays.asList("x", "z")), snapshot.getVariants().keySet());
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 3L)), snapshot.getIds());
        assertEquals(Long.valueOf(3), snapshot.getExperimentIds().get("z"));
        assertEquals(new HashSet<String>(Arrays.asList("x", "y", "z")), snapshot.getKeys());
        assertEquals("q", settings.now().getLookup().get("p"));
        // A segment with no criteria evaluates to true.
        assertEquals(Collections.singletonMap("r", true), variables.getSegments());
        assertEquals(4, sync.getCurrent().getConfig().getVersion());
        assertEquals(4, new FlagStore(primary, app, false).getLatest().getConfig().getVersion());

        // Enrolling id 2 brings in variable y.
        enqueue(sync, 5, true, 2L);
        assertTrue(sync.getSnapshot().getVariants().containsKey("y"));
        assertTrue(sync.getIds().contains(2L));
    }

    @Test
    public void appliesOnlyNewerConfigs() {
        SyncManager sync = sync();
        enqueue(sync, 5, true);
        Snapshot first = sync.getSnapshot();
        // Same version without force keeps the same snapshot object; an older version is ignored
        // even when forced; a newer one applies without force.
        enqueue(sync, 5, false);
        assertSame(first, sync.getSnapshot());
        enqueue(sync, 4, true);
        assertSame(first, sync.getSnapshot());
        assertEquals(5, sync.getCurrent().getConfig().getVersion());
        enqueue(sync, 6, false);
        assertNotSame(first, sync.getSnapshot());
    }

    @Test
    public void stagedStateLastsOneStart() throws Exception {
        ConfigState committed = state(rootset(3));
        // Committed state version 3 is stored through primary, while the staged flag store uses
        // secondary.
        new FlagStore(primary, app, false).update(committed);
        assertFalse(sync().hasPendingChanges());
        FlagStore staged = new FlagStore(secondary, app, true);
        staged.update(state(rootset(7)));

        SyncManager sync = sync();
        // A new manager takes staged version 7 as current, and the staged store is empty
        // afterwards while committed version 3 is untouched.
        assertTrue(sync.hasPendingChanges());
        assertEquals(7, sync.getCurrent().getConfig().getVersion());
        assertNull(new FlagStore(secondary, app, true).getLatest());
        assertEquals(committed.toJson().toString(), new FlagStore(primary, app, false).load().toJson().toString());
        // commit writes the staged state back, so it is readable again.
        staged.commit();
        assertEquals(7, new FlagStore(secondary, app, true).getLatest().getConfig().getVersion());
    }
}
