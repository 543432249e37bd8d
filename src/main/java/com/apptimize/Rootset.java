/*
 * Models a versioned configuration root: global conditions, named redirect criteria, rules,
 * optional SDK parameters, tracking items, and experiments grouped by kind. The constructor copies
 * its inputs into unmodifiable collections. It also builds a child list for visitor walks in a
 * fixed order: parameters first, then the rules, then one typed node per experiment group.
 * fromJson and toJson convert to and from a JSON object with the same keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rootset extends DispatchKey implements Visitable {
    static final String VERSION = "version";
    private static final String CONDITIONS = "conditions";
    private static final String REDIRECTS = "redirects";
    private static final String RULES = "rules";
    private static final String PARAMETERS = "parameters";
    private static final String TRACKING = "tracking";
    private static final String EXPERIMENTS = "experiments";
    /**
     * The recognized experiment group keys. fromJson reads only these, in this order, and
     * groupNode chooses a node type by an entry's position in the array.
     */
    private static final String[] GROUPS = {"variants", "variables", "flags", "codeBlocks", "goals", "updates"};

    private final List<Criterion> conditions;
    private final Map<String, List<Criterion>> redirects;
    private final List<JsonRule> rules;
    private final ParametersNode parameters;
    private final List<AttributeMap> trackingItems;
    private final Map<String, List<BasicExperimentInfo>> groups;
    /**
     * Children for visitor traversal. The list is filled once in the constructor and exposed only
     * through an unmodifiable view.
     */
    private final List<Visitable> children = new ArrayList<Visitable>();

    public Rootset(int version, List<Criterion> conditions, Map<String, List<Criterion>> redirects,
            List<JsonRule> rules, ParametersNode parameters, List<AttributeMap> trackingItems,
            Map<String, List<BasicExperimentInfo>> groups) {
        super(version);
        // Each collection is copied before wrapping, so later changes to the caller's collections
        // don't reach this object. A null collection argument throws here; only parameters may be
        // null.
        this.conditions = Collections.unmodifiableList(new ArrayList<Criterion>(conditions));
        this.redirects = Collections.unmodifiableMap(new HashMap<String, List<Criterion>>(redirects));
        this.rules = Collections.unmodifiableList(new ArrayList<JsonRule>(rules));
        this.parameters = parameters;
        this.trackingItems = Collections.unmodifiableList(new ArrayList<AttributeMap>(trackingItems));
        // LinkedHashMap keeps the caller's group order for the children and for getExperiments.
        // The inner experiment lists are shared, not copied.
        this.groups = Collections.unmodifiableMap(new LinkedHashMap<String, List<BasicExperimentInfo>>(groups));
        if (parameters != null) {
            children.add(parameters);
        }
        children.addAll(rules);
        for (Map.Entry<String, List<BasicExperimentInfo>> group : groups.entrySet()) {
            children.add(groupNode(group.getKey(), group.getValue()));
        }
    }

    /**
     * Maps a group name to its node type; for example, flags gives a FlagNode. Any other name,
     * including variants or a key outside GROUPS, falls back to VariantNode.
     */
    private static Visitable groupNode(String name, List<BasicExperimentInfo> experiments) {
        if (GROUPS[1].equals(name)) {
            return new VariableNode(experiments);
        } else if (GROUPS[2].equals(name)) {
            return new FlagNode(experiments);
        } else if (GROUPS[3].equals(name)) {
            return new CodeBlockNode(experiments);
        } else if (GROUPS[4].equals(name)) {
            return new GoalNode(experiments);
        } else if (GROUPS[5].equals(name)) {
            return new UpdateNode(experiments);
        }
        return new VariantNode(experiments);
    }

    public List<Criterion> getConditions() {
        return conditions;
    }

    public Map<String, List<Criterion>> getRedirects() {
        return redirects;
    }

    public List<JsonRule> getRules() {
        return rules;
    }

    @Override
    public List<AttributeMap> getTrackingItems() {
        return trackingItems;
    }

    /**
     * Builds a fresh flattened list on each call, in group order. An experiment that appears in
     * several groups is kept each time.
     */
    public List<BasicExperimentInfo> getExperiments() {
        List<BasicExperimentInfo> experiments = new ArrayList<BasicExperimentInfo>();
        for (List<BasicExperimentInfo> group : groups.values()) {
            experiments.addAll(group);
        }
        return experiments;
    }

    /**
     * Linear scan that returns the first experiment with the given id, or null when none matches.
     * The flattened list is rebuilt on every call.
     */
    public BasicExperimentInfo getExperiment(long id) {
        for (BasicExperimentInfo experiment : getExperiments()) {
            if (experiment.getId() == id) {
                return experiment;
            }
        }
        return null;
    }

    /**
     * Walks this tree through an AcceptAllFilter wrapping a StyleCollector that is given the list,
     * and then returns that list.
     */
    @Override
    public List<ConfigSnapshot> getConfigs() {
        List<ConfigSnapshot> styles = new ArrayList<ConfigSnapshot>();
        accept(new AcceptAllFilter(new StyleCollector(this, styles)));
        return styles;
    }

    /**
     * Returns true without calling back into the visitor. The RuleFilter overload below hands the
     * whole root to the filter's walk.
     */
    @Override
    public boolean accept(Visitor visitor) {
        return true;
    }

    public void accept(RuleFilter filter) {
        filter.walk(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Writes each field under its key. Parameters is left out when null, while the other fields
     * are written even when empty.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject redirectsJson = new JSONObject();
        for (Map.Entry<String, List<Criterion>> redirect : redirects.entrySet()) {
            redirectsJson.put(redirect.getKey(), Criterion.toJsonArray(redirect.getValue()));
        }
        JSONArray rulesJson = new JSONArray();
        for (JsonRule rule : rules) {
            rulesJson.put(rule.toJson());
        }
        JSONObject groupsJson = new JSONObject();
        for (Map.Entry<String, List<BasicExperimentInfo>> group : groups.entrySet()) {
            JSONArray experiments = new JSONArray();
            for (BasicExperimentInfo experiment : group.getValue()) {
                experiments.put(experiment.toJson());
            }
            groupsJson.put(group.getKey(), experiments);
        }
        JSONObject json = new JSONObject();
        json.put(VERSION, getVersion());
        json.put(CONDITIONS, Criterion.toJsonArray(conditions));
        json.put(REDIRECTS, redirectsJson);
        json.put(RULES, rulesJson);
        if (parameters != null) {
            json.put(PARAMETERS, parameters.toJson());
        }
        json.put(TRACKING, AttributeMap.toJsonArray(trackingItems));
        json.put(EXPERIMENTS, groupsJson);
        return json;
    }

    /**
     * Only version is required: getInt throws when it is missing. Every other section may be
     * absent and becomes empty, or null in the case of parameters.
     */
    public static Rootset fromJson(JSONObject json, AppContext appContext) throws JSONException {
        Map<String, List<Criterion>> redirects = new HashMap<String, List<Criterion>>();
        JSONObject redirectsJson = json.optJSONObject(REDIRECTS);
        if (redirectsJson != null) {
            Iterator<String> names = redirectsJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Inside a redirects object, each value must be an array of criterion objects, or
                // parsing fails.
                redirects.put(name, criteria(redirectsJson.getJSONArray(name), appContext));
            }
        }
        List<JsonRule> rules = new ArrayList<JsonRule>();
        JSONArray rulesJson = json.optJSONArray(RULES);
        // The null check sits in the loop condition, so a missing rules array gives an empty list.
        for (int i = 0; rulesJson != null && i < rulesJson.length(); i++) {
            rules.add(JsonRule.fromJson(rulesJson.getJSONObject(i), appContext));
        }
        Map<String, List<BasicExperimentInfo>> groups = new LinkedHashMap<String, List<BasicExperimentInfo>>();
        JSONObject groupsJson = json.optJSONObject(EXPERIMENTS);
        // Groups are read in GROUPS order, so their order doesn't depend on the JSON key order.
        // Keys outside GROUPS are ignored, and absent groups get no entry.
        for (String name : GROUPS) {
            JSONArray experimentsJson = groupsJson == null ? null : groupsJson.optJSONArray(name);
            if (experimentsJson == null) {
                continue;
            }
            List<BasicExperimentInfo> experiments = new ArrayList<BasicExperimentInfo>();
            for (int i = 0; i < experimentsJson.length(); i++) {
                experiments.add(BasicExperimentInfo.fromJson(experimentsJson.getJSONObject(i), appContext));
            }
            groups.put(name, experiments);
        }
        JSONObject parametersJson = json.optJSONObject(PARAMETERS);
        JSONArray conditionsJson = json.optJSONArray(CONDITIONS);
        JSONArray trackingJson = json.optJSONArray(TRACKING);
        // For example, {"version":3} alone gives a Rootset with version 3, no parameters and every
        // collection empty.
        return new Rootset(json.getInt(VERSION),
                conditionsJson == null ? new ArrayList<Criterion>() : criteria(conditionsJson, appContext),
                redirects, rules, parametersJson == null ? null : ParametersNode.fromJson(parametersJson),
                trackingJson == null ? new ArrayList<AttributeMap>() : AttributeMap.fromJsonArray(trackingJson),
                groups);
    }

    /**
     * Parses each element as a criterion object. An element that is not a JSON object throws a
     * JSONException.
     */
    private static List<Criterion> criteria(JSONArray array, AppContext appContext) throws JSONException {
        List<Criterion> criteria = new ArrayList<Criterion>();
        for (int i = 0; i < array.length(); i++) {
            criteria.add(Criterion.fromJson(array.getJSONObject(i), appContext));
        }
        return criteria;
    }
}
