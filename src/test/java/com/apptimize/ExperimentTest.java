/*
 * Robolectric tests for the experiment manager and its records. They cover attributes reaching
 * targeting criteria, enrollment being persisted and announced, a code block experiment run
 * through the test runner, variant method dispatch, and JSON round trips of variant and mapping
 * records. build wires a full manager from fresh trackers and stores, a connection manager and a
 * direct executor. It can seed the flag store with a config state, and its run listener records
 * every run in runs.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppContext app = new AppContext(context);
    /**
     * runs collects "experiment/variant" strings from the run listener; ran opens on the first
     * run.
     */
    private final List<String> runs = new ArrayList<>();
    private final CountDownLatch ran = new CountDownLatch(1);

    /**
     * Each call creates new primary and secondary trackers and new stores. A non-null state is
     * applied to the flag store before the manager is constructed. A null processed list is passed
     * straight through.
     */
    private ExperimentManager build(ConfigState state, List<Apptimize.OnExperimentsProcessedListener> processed) {
        EventTracker primary = Monitor.create(context, TrackerType.PRIMARY, ThreadPools.background);
        EventTracker secondary = Monitor.create(context, TrackerType.SECONDARY, ThreadPools.background);
        ConnectionManager cm = new ConnectionManager(new HttpTransport(), new SecureRandom(), new ClientInfo("a", "1"),
                "key", app, new ConnectivityGate(context, null, app));
        ResultStore resultStore = new ResultStore(primary, app);
        MetricStore metricStore = new MetricStore(primary, app);
        EventQueue eventQueue = new EventQueue(primary, resultStore, metricStore, new Registrar(), app,
                EventUploaders.create(primary, app, ThreadPools.storage), new SerialExecutor(ThreadPools.events));
        SettingsStore settings = new SettingsStore(app, new HashMap<String, Object>());
        Apptimize.OnExperimentRunListener listener = (experiment, variant, rollout) -> {
            runs.add(experiment + "/" + variant);
            ran.countDown();
        };
        FlagStore flags = new FlagStore(primary, app, false);
        if (state != null) {
            flags.update(state);
        }
        return new ExperimentManager(flags, eventQueue, metricStore,
                new VariantStore(primary, app), resultStore, new VariableStore(primary, app),
                new MetadataFetcher(primary, app, cm, new Dispatcher(), ThreadPools.background),
                new CodeBlockStore(primary, app), listener, processed, AppMetadata.collect(context, app), "key", "dev",
                new HashMap<String, Object>(), new HashMap<String, Object>(), primary, secondary,
                new DirectExecutor(), new ClientSession("key", "dev", cm, settings, new Properties(), app), context,
                app, settings, false, false);
    }

    @Test
    public void attributesReachTargeting() throws Exception {
        ExperimentManager em = build(null, null);
        // plan compares the user attribute plan against gold. internal is a HAS_KEY criterion on k
        // with no key source.
        Criterion plan = TargetingTest.c(new KeySource("plan"), Operator.EQUALS, "gold");
        Criterion internal = TargetingTest.c(null, Operator.HAS_KEY, "k");
        // With no plan attribute set, the criterion is expected to evaluate to null rather than
        // false.
        assertNull(plan.evaluate(em.getClientConfig()));
        em.setUserAttribute("plan", "Gold");
        em.setAttribute(AttributeType.INTERNAL, "k", "v");
        // Gold is expected to match gold, so the comparison is expected to ignore case.
        assertEquals(true, plan.evaluate(em.getClientConfig()));
        assertEquals(true, internal.evaluate(em.getClientConfig()));
        // Setting plan to null removes the attribute, and clearing INTERNAL removes k. So plan
        // returns to null and internal becomes false.
        em.setUserAttribute("plan", null);
        em.clearAttributes(AttributeType.INTERNAL);
        assertNull(plan.evaluate(em.getClientConfig()));
        assertEquals(false, internal.evaluate(em.getClientConfig()));

        // the custom variables and segments that setup hands to the manager are both stored
        em.refreshExperiments(Collections.<String, Object>singletonMap("plan", "Gold"),
                Collections.<String, Object>singletonMap("tier", "vip"));
        assertEquals(true, plan.evaluate(em.getClientConfig()));
        assertEquals("vip", em.getAttributesByType(AttributeType.USER_SEGMENTS).get("tier"));
    }

    @Test
    public void enrollmentResyncsNotifiesListenersAndIsPersisted() throws Exception {
        // The processed listener is expected to fire twice.
        CountDownLatch processed = new CountDownLatch(2);
        ConfigState state = new ConfigState("s", "a", null, 1L, new BackendMapping(new ArrayList<MappingRule>()),
                Collections.singleton(3L), new HashMap<String, Object>());
        // A one-element array lets the lambda hand the manager back to the test thread.
        ExperimentManager[] em = new ExperimentManager[1];
        CountDownLatch updated = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The manager is built, given a listener and enrolled on the platform thread, while the
        // test thread waits on the latches.
        app.getPlatform().execute(() -> {
            em[0] = build(state, Collections.singletonList(processed::countDown));
            em[0].addExperimentListener(snapshot -> updated.countDown());
            em[0].enroll(4L);
            done.countDown();
        });
        assertTrue(processed.await(5, TimeUnit.SECONDS));
        assertTrue(updated.await(5, TimeUnit.SECONDS) && done.await(5, TimeUnit.SECONDS));
        // Enrolling 4 adds to the seeded enrolled id 3 rather than replacing it.
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), em[0].getCurrentState().getEnrolledIds());
    }

    /**
     * An ApptimizeTest whose methods record their own names. broken throws an unchecked exception,
     * and checked declares a checked one.
     */
    public static class Test1 extends ApptimizeTest {
        final List<String> calls = new ArrayList<>();
        @Override public void baseline() { calls.add("baseline"); }
        public void variation1() { calls.add("variation1"); }
        public void broken() { throw new IllegalStateException("boom"); }
        public void checked() throws Exception { calls.add("checked"); }
    }

    @Test
    public void codeBlockRunPicksVariantEnrollsAndNotifies() throws Exception {
        ExperimentManager em = build(null, null);
        List<MessageBuilder> changes = new ArrayList<>();
        // Three changes: a test method picking variation1 for block blk, variable v set to hello,
        // and a forced String change named o.
        changes.add(new TestMethod(MessageBuilder.build("", null, "blk"), "variation1", false, null, null));
        changes.add(new VariableChange(new Variable("v", "String", null, "hello"), null, null));
        changes.add(new StringExperiment(MessageBuilder.build("String", null, "o"), "String", null, "forced", true,
                null, null));
        Map<String, List<BasicExperimentInfo>> groups = new HashMap<>();
        // One experiment under codeBlocks, with id 7, named exp, with variant var.
        groups.put("codeBlocks", Collections.singletonList(
                new BasicExperimentInfo(ConditionList.DEFAULT, Filter.DEFAULT, 7, 70L, "exp", "var", changes, 1000L, 77, 1)));
        em.processTrackedEvent(new Rootset(3, new ArrayList<Criterion>(), new HashMap<String, List<Criterion>>(),
                new ArrayList<JsonRule>(), null, new ArrayList<AttributeMap>(), groups), "", null, true);
        // Processing completes asynchronously, so this polls up to 200 × 25 ms = 5 s for a
        // snapshot.
        for (int i = 0; i < 200 && em.getSnapshot() == null; i++) {
            Thread.sleep(25);
        }
        assertEquals(Collections.singleton(7L), em.getEnrolledIds());

        ApptimizeTestRunner runner = new ApptimizeTestRunner(em, null, app, context, "key", null, null, null, null);
        assertEquals("hello", runner.getVariable(ApptimizeVar.create("v", "String", null, "dflt")));
        // The String change for o is not expected to be returned as variable o's value, so the
        // default comes back.
        assertEquals("dflt", runner.getVariable(ApptimizeVar.create("o", "String", null, "dflt")));

        Test1 test = new Test1();
        // blk maps to variation1, so runTest returns null after calling variation1. none has no
        // test method, so baseline runs.
        assertNull(runner.runTest("blk", test));
        runner.runTest("none", test);
        assertEquals(Arrays.asList("variation1", "baseline"), test.calls);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("exp/var", runs.get(0));

        // Running the block is expected to mark exp as enrolled in var and participated.
        ApptimizeTestInfo info = em.getTestInfos().get("exp");
        assertEquals("var", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        // Every value among the variant-values attributes is expected to be 1.
        assertEquals(Collections.singleton(1), new HashSet<>(em.getAttributesByType(AttributeType.VARIANT_VALUES).values()));
    }

    @Test
    public void invokeTestChoosesTheVariantMethod() {
        Test1 test = new Test1();
        // A null test method, the unknown variation9 and checked each run baseline instead.
        // broken's IllegalStateException is returned rather than thrown, and no call is recorded
        // for it.
        assertNull(ApptimizeTestRunner.invokeTest(test, new TestMethod("k", "variation1", false, null, null), "k", null));
        assertNull(ApptimizeTestRunner.invokeTest(test, null, "k", null));
        assertNull(ApptimizeTestRunner.invokeTest(test, new TestMethod("k", "variation9", false, null, null), "k", null));
        assertNull(ApptimizeTestRunner.invokeTest(test, new TestMethod("k", "checked", false, null, null), "k", null));
        RuntimeException e = ApptimizeTestRunner.invokeTest(test, new TestMethod("k", "broken", false, null, null), "k", null);
        assertEquals("boom", e.getMessage());
        assertEquals(Arrays.asList("variation1", "baseline", "baseline", "baseline"), test.calls);
    }

    @Test
    public void variantRecordsSurviveTheirJsonRoundTrip() throws Exception {
        List<MessageBuilder> changes = new ArrayList<>();
        // Each change type is serialized and parsed back. The variable change comes back as a
        // StringExperiment that carries its type, nested type and value.
        changes.add(new TestMethod("t", "variation2", true, null, null));
        changes.add(new VariableChange(new Variable("l", "Array", "String", Arrays.asList("x", "y")), null, null));
        changes.add(new IntegerChange("i", 5, false, null, null));
        changes.add(new DoubleChange("d", 2.0, false, null, null));
        BasicExperimentInfo info = new BasicExperimentInfo(ConditionList.DEFAULT, Filter.DEFAULT, 9, null, "e", "v",
                changes, null, 99, 2);
        // The round trip goes through a string, so parsing starts from plain JSON text.
        BasicExperimentInfo back = BasicExperimentInfo.fromJson(new JSONObject(info.toJson().toString()), app);
        List<MessageBuilder> read = back.getChanges();
        assertEquals("variation2", ((TestMethod) read.get(0)).getMethodName());
        assertTrue(((TestMethod) read.get(0)).isOverridden());
        StringExperiment list = (StringExperiment) read.get(1);
        assertEquals(MessageBuilder.build("Array", "String", "l"), list.getName());
        assertEquals("Array", list.getType());
        assertEquals("String", list.getNestedValueType());
        assertEquals(Arrays.asList("x", "y"), list.getValue());
        assertEquals(5, ((ValueChange) read.get(2)).getValue());
        assertEquals(2.0, ((ValueChange) read.get(3)).getValue());

        VariableValue vars = new VariableValue(Collections.singletonList(new Variable("n", "Integer", null, 3L)));
        // One mapping rule for each value kind; buildValues turns each rule's value into changes.
        List<MappingRule> rules = Arrays.asList(new MappingRule("b", new BaseValue(1L, "variation1")),
                new MappingRule("s", new StringValue(2L, "str")), new MappingRule("i", new IntegerValue(3L, 4)),
                new MappingRule("d", new DoubleValue(4L, 2.0)),
                new MappingRule("m", new MultiVariableValue(5L, Collections.singletonList(vars))));
        BackendMapping mapping = (BackendMapping) DispatchKey.fromJson(
                new JSONObject(new BackendMapping(rules).toJson().toString()), app);
        List<Object> values = new ArrayList<>();
        for (MappingRule rule : mapping.getRules()) {
            // Only the first change of each rule is read. For the multi-variable rule that change
            // is variable n.
            ValueChange change = (ValueChange) ConfigValueMapper.buildValues(rule.getValue(), rule.getName()).get(0);
            values.add(change.getName() + "=" + change.getValue() + ":" + change.getValue().getClass().getSimpleName());
        }
        // Values keep their Java types: the int 4 comes back as Integer, while variable n's long 3
        // stays Long.
        assertEquals(Arrays.asList("b=variation1:String", "s=str:String", "i=4:Integer", "d=2.0:Double",
                MessageBuilder.build("Integer", null, "n") + "=3:Long"), values);

        // a kept rule that builds no change is left out of the snapshot's mappings
        BackendMapping empty = new BackendMapping(Arrays.asList(new MappingRule("s", new StringValue(2L, null)),
                new MappingRule("m", new MultiVariableValue(5L, Collections.<VariableValue>emptyList())), rules.get(2)));
        ConfigState state = new ConfigState("s", "a", null, 1L, empty, Collections.<Long>emptySet(), new HashMap<String, Object>());
        // s holds a null string and m has no variables, so neither builds a change. Only i is left
        // in the filtered map.
        assertEquals(Collections.singleton("i"),
                ConfigValueMapper.filterMappings(state, new HashSet<>(Arrays.asList("s", "m", "i"))).keySet());
    }
}
