/*
 * Tests the targeting criteria and the walk that applies a rootset's experiments to a client.
 * Criteria are built through Criterion's private constructor by reflection, with the value type
 * derived from the operator and no app context, and are evaluated against one fixed ClientConfig.
 * Results are three-valued, true, false or null when an operand is missing, and the tests check
 * how null passes through the combinators. The last test walks a rootset with a chain of visitors
 * and checks which variables, ids and style snapshots were collected.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    private final ClientConfig config = config();

    /**
     * Attributes plan=Gold, age as the string 42 and beta=true, a seg key, one segment record with
     * tier vip and level 3, and group cohorts holding a and b.
     */
    private static ClientConfig config() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "Gold");
        attributes.put("age", "42");
        attributes.put("beta", true);
        Map<String, Object> segment = new HashMap<>();
        segment.put("tier", "vip");
        segment.put("level", 3);
        Map<String, Set<String>> groups = new HashMap<>();
        groups.put("cohorts", new HashSet<>(Arrays.asList("a", "b")));
        return new ClientConfig(AppMetadata.collect(RuntimeEnvironment.getApplication(), null), attributes,
                Collections.<String, Object>singletonMap("seg", "x"), new HashMap<String, Boolean>(),
                Collections.singletonList(segment), groups, Defaults.STANDARD, 1);
    }

    static Criterion c(Source source, Operator op, Object value) throws Exception {
        Constructor<Criterion> k = Criterion.class.getDeclaredConstructor(ValueType.class, Source.class,
                Operator.class, Object.class, AppContext.class);
        k.setAccessible(true);
        // The value type comes from Criterion.typeOf for the operator, and the AppContext argument
        // is null.
        return k.newInstance(Criterion.typeOf(op), source, op, value, null);
    }

    private static Criterion all(Operator op, Criterion... criteria) throws Exception {
        // Combinator criterion: no source, with the operand criteria as its list value.
        return c(null, op, Arrays.asList(criteria));
    }

    private Boolean eval(Source source, Operator op, Object value) throws Exception {
        return c(source, op, value).evaluate(config);
    }

    @Test
    public void criteriaResolveTheirOperandFromEachSource() throws Exception {
        // Equality ignores case (Gold matches gold), the regex g.l. matches Gold, and the string
        // 42 compares as a number above 40.
        assertEquals(true, eval(new KeySource("plan"), Operator.EQUALS, "gold"));
        assertEquals(true, eval(new KeySource("plan"), Operator.MATCHES_REGEX, "g.l."));
        assertEquals(true, eval(new KeySource("age"), Operator.GREATER_THAN, 40));
        assertEquals(true, eval(new KeySource("beta"), Operator.IS_TRUE, null));
        // A missing key or a null operand yields null, not false.
        assertNull(eval(new KeySource("missing"), Operator.EQUALS, "x"));
        assertNull(eval(new KeySource("plan"), Operator.EQUALS, null));
        assertEquals(true, eval(new ConstantSource("abc"), Operator.EQUALS, "ABC"));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(true, eval(new ContextSource(AppMetadata.PACKAGE, null), Operator.EQUALS, pkg));
        assertEquals(true, eval(new ContextSource(AppMetadata.API_LEVEL, null), Operator.GREATER_OR_EQUAL, 21));

        // IN gives true when any element matches; with no match, a null element makes the result
        // null instead of false.
        assertEquals(true, eval(new KeySource("plan"), Operator.IN, Arrays.asList("silver", "gold")));
        assertNull(eval(new KeySource("plan"), Operator.IN, Arrays.asList(null, "silver")));
        assertEquals(true, eval(new KeySource("plan"), Operator.IN, Arrays.asList(null, "gold")));

        assertEquals(true, eval(new GroupSource("cohorts"), Operator.INTERSECTS, Collections.singleton("b")));
        // An unknown group gives null, but a known group with no overlap gives false.
        assertNull(eval(new GroupSource("other"), Operator.INTERSECTS, Collections.singleton("a")));
        ClientConfig regrouped = config.withGroups(Collections.singletonMap("cohorts", Collections.singleton("c")));
        assertEquals(false, c(new GroupSource("cohorts"), Operator.INTERSECTS, Collections.singleton("b")).evaluate(regrouped));
        assertNotEquals(config, regrouped);
        // withGroups with the same groups yields an equal config.
        assertEquals(config, config.withGroups(config.getGroups()));

        Map<String, Object> vip = new HashMap<>();
        vip.put("tier", "vip");
        vip.put("level", 3L);
        // Level 3L matches the stored int 3, so segment matching compares numbers by value.
        assertEquals(true, eval(new AttributeSource("s"), Operator.MATCHES_ATTRIBUTES, vip));
        assertEquals(false, eval(new AttributeSource("s"), Operator.MATCHES_ATTRIBUTES,
                Collections.singletonMap("tier", "basic")));

        // Without a source, HAS_KEY finds seg, MISSING_KEY reports nope absent, and EQUALS has no
        // operand and gives null.
        assertEquals(true, eval(null, Operator.HAS_KEY, "seg"));
        assertEquals(true, eval(null, Operator.MISSING_KEY, "nope"));
        assertEquals(false, eval(null, Operator.VALUE_IS_NOT_NULL, null));
        assertEquals(true, eval(null, Operator.IS_KNOWN_OPERATOR, "NOT_IN"));
        assertNull(eval(null, Operator.EQUALS, "x"));
        // An empty JSON criterion evaluates to null.
        assertNull(Criterion.fromJson(new JSONObject(), null).evaluate(config));
    }

    @Test
    public void unknownPropagatesThroughCombinators() throws Exception {
        // t is true, f false and u unknown, for the three-valued cases below.
        Criterion t = c(new KeySource("plan"), Operator.EQUALS, "gold");
        Criterion f = c(new KeySource("plan"), Operator.EQUALS, "silver");
        Criterion u = c(new KeySource("missing"), Operator.EQUALS, "x");
        // AND is false once any operand is false, even beside an unknown or null one, and
        // otherwise null if any is unknown; OR is true once any operand is true.
        assertNull(all(Operator.AND, t, u).evaluate(config));
        assertEquals(false, all(Operator.AND, u, f).evaluate(config));
        assertEquals(false, all(Operator.AND, null, f).evaluate(config));
        assertEquals(true, all(Operator.OR, u, t).evaluate(config));
        assertNull(all(Operator.OR, u, f).evaluate(config));
        // NOT of unknown stays null and NOT with two operands gives null; IS_NULL is true for an
        // unknown or null criterion; AND with no operands is null.
        assertNull(all(Operator.NOT, u).evaluate(config));
        assertEquals(true, all(Operator.NOT, f).evaluate(config));
        assertNull(all(Operator.NOT, t, t).evaluate(config));
        assertEquals(true, all(Operator.IS_NULL, u).evaluate(config));
        assertEquals(true, all(Operator.IS_NULL, (Criterion) null).evaluate(config));
        assertEquals(false, all(Operator.IS_NULL, t).evaluate(config));
        assertNull(all(Operator.AND).evaluate(config));
    }

    /**
     * Experiment with the given trigger and filter lists whose changes set each named variable to
     * its own name, with id as the experiment id.
     */
    private static BasicExperimentInfo exp(long id, List<Criterion> trigger, List<Criterion> filter, String... names) {
        List<MessageBuilder> changes = new ArrayList<>();
        for (String name : names) {
            changes.add(new StringChange(name, name, false, null, null));
        }
        return new BasicExperimentInfo(new ConditionList(trigger), new Filter(filter), id, null, "e" + id, "v", changes,
                null, id, 0);
    }

    @Test
    public void treeWalkCollectsChangesOfExperimentsWhoseConditionsHold() throws Exception {
        List<Criterion> none = Collections.emptyList();
        List<Criterion> yes = Collections.singletonList(c(new KeySource("plan"), Operator.EQUALS, "gold"));
        List<Criterion> no = Collections.singletonList(c(new KeySource("plan"), Operator.EQUALS, "tin"));
        List<Criterion> unknown = Collections.singletonList(c(new KeySource("missing"), Operator.EQUALS, "x"));
        Map<String, List<BasicExperimentInfo>> groups = new LinkedHashMap<>();
        // Trigger and filter per experiment: 1 true and empty, 2 unknown and empty, 3 both empty,
        // 4 false and true, 5 both false.
        groups.put("variables", Arrays.asList(exp(1, yes, none, "a1", "a2"), exp(2, unknown, none, "b"),
                exp(3, none, none, "d"), exp(4, no, yes, "c"), exp(5, no, no, "x")));
        ConfigSnapshot style = new ConfigSnapshot(new ArrayList<StyleProperty>(), new ArrayList<AttributeMap>());
        List<JsonRule> rules = Collections.singletonList(
                new JsonRule("t", "l", ConditionList.DEFAULT, Filter.DEFAULT, new ArrayList<AttributeMap>()));
        // A flags experiment carrying a style snapshot, which should be collected into entries.
        groups.put("flags", Collections.singletonList(new BasicExperimentInfo(ConditionList.DEFAULT, Filter.DEFAULT, 6,
                null, "e6", "v", Collections.<MessageBuilder>singletonList(new SnapshotMessage(style)), null, 6, 0)));
        Rootset root = new Rootset(1, none, new HashMap<String, List<Criterion>>(), rules, null,
                new ArrayList<AttributeMap>(), groups);

        Map<String, ValueChange> variants = new HashMap<>();
        Map<String, Long> ids = new HashMap<>();
        List<ConfigSnapshot> entries = new ArrayList<>();
        ResultCollector filter = new ResultCollector(variants, ids, entries, null);
        SessionState reducer = new SessionState();
        // The collector is linked to the session state and state tracker before the walk; the
        // visitor chain is built from the collector, then the tracker and the session state.
        ResultCollector.setSessionState(filter, reducer);
        ExperimentStateTracker redirector = new ExperimentStateTracker(config);
        ResultCollector.setStateTracker(filter, redirector);
        root.accept(new AcceptAllFilter(filter).add(redirector).add(reducer));

        // Experiments 1, 3 and 4 contribute variables, while 2 (unknown trigger) and 5 (both
        // false) do not; each variable maps to the id of the experiment that set it.
        assertEquals(new HashSet<>(Arrays.asList("a1", "a2", "d", "c")), variants.keySet());
        assertEquals(Long.valueOf(1), ids.get("a2"));
        assertEquals(Long.valueOf(3), ids.get("d"));
        assertEquals(Long.valueOf(4), ids.get("c"));
        assertEquals(Collections.singletonList(style), entries);
        // After the walk no experiment is current, and the tracker ends visible but not enabled.
        assertNull(reducer.getCurrentExperiment());
        assertTrue(redirector.isVisible() && !redirector.isEnabled());

        // getConfigs returns two snapshots, with the flags experiment's style second.
        List<ConfigSnapshot> styles = root.getConfigs();
        assertEquals(2, styles.size());
        assertSame(style, styles.get(1));
    }
}
