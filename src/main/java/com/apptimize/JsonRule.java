/*
 * Holds one rule parsed from JSON: a title and a label with fallback values, a trigger condition
 * list, a filter and an unmodifiable list of action attribute maps. fromJson and toJson convert
 * the rule to and from JSON, and toCriteria turns it into a ConfigSnapshot keyed by a tag
 * condition. The Conditional methods expose the filter's conditions as secondary and the trigger's
 * as primary, which is how ExperimentStateTracker.map evaluates the rule. As a Visitable it has no
 * children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRule implements Conditional, Visitable {
    private final String title;
    private final String label;
    private final ConditionList trigger;
    private final Filter filter;
    /**
     * Collections.unmodifiableList throws on a null list, so the constructor needs a non-null
     * actions list. The view is not a copy, so later changes to the caller's list show through.
     */
    private final List<AttributeMap> actions;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Obfuscated literals: each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    JsonRule(String title, String label, ConditionList trigger, Filter filter, List<AttributeMap> actions) {
        this.title = title;
        this.label = label;
        this.trigger = trigger;
        this.filter = filter;
        this.actions = Collections.unmodifiableList(actions);
    }

    public static JsonRule fromJson(JSONObject rule, AppContext context) throws JSONException {
        // optString returns an empty string for a missing key, so the empty check below covers
        // both absent and blank titles.
        String title = rule.optString(strings[3]);

        if ((title == null) || ("".equals(title))) {
            title = strings[2];
        }

        String label = rule.optString(strings[0]);

        if ((label == null) || ("".equals(label))) {
            label = strings[4];
        }

        // The trigger and the filter both parse themselves from the top level of the same rule
        // object, not from nested entries.
        ConditionList trigger = ConditionList.fromJson(rule, context);
        Filter filter = Filter.fromJson(rule, context);
        JSONArray actionsJson = rule.optJSONArray(strings[1]);
        List<AttributeMap> actions;
        
        // optJSONArray also returns null when the value is not an array. A missing or wrong
        // actions entry rejects the whole rule, whereas title and label fall back to defaults.
        if (actionsJson == null) {
            throw new EvaluationException(strings[5]);
        } else {
            actions = AttributeMap.fromJsonArray(actionsJson);
        }

        return new JsonRule(title, label, trigger, filter, actions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonRule = new JSONObject();

        // The trigger and the filter write their own keys into this object, mirroring fromJson,
        // which reads both from the top level.
        trigger.writeTo(jsonRule);
        filter.writeTo(jsonRule);
        jsonRule.put(strings[7], title);
        jsonRule.put(strings[8], label);
        if (actions != null) {
            jsonRule.put(strings[6], AttributeMap.toJsonArray(actions));
        }

        return jsonRule;
    }

    public ConfigSnapshot toCriteria() {
        // The criteria list holds just one TagCondition built from the label and the title; the
        // actions pass through as the same unmodifiable list.
        List<StyleProperty> criteria = new ArrayList<StyleProperty>();
        criteria.add(new TagCondition(label, title));
        return new ConfigSnapshot(criteria, actions);
    }

    @Override
    public List<Criterion> getSecondaryConditions() {
        return filter.getConditions();
    }

    @Override
    public List<Criterion> getPrimaryConditions() {
        return trigger.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor's overload for this type decides the result.
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        // A rule is a leaf, so a traversal enters and exits it without going deeper.
        return Collections.emptyList();
    }
}
