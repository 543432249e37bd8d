/*
 * Describes one experiment variant: trigger conditions, a filter, identifiers, names, a list of
 * change builders and an enrollment time. As a Conditional it exposes the trigger's criteria as
 * primary conditions and the filter's as secondary ones. As a visitable config node it dispatches
 * to the visitor's overload for this type. toJson and fromJson round-trip it through one flat JSON
 * object, into which trigger and filter write their own keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicExperimentInfo extends ConfigInfo implements Conditional {
    private static final String GROUP = "group";
    private static final String EXPERIMENT = "experiment";
    private static final String VARIANT = "variant";
    private static final String CHANGES = "changes";
    private static final String ENROLLED = "enrolled";
    private static final String VARIANT_ID = "variantId";
    private static final String VARIANT_INDEX = "variantIndex";

    private final ConditionList trigger;
    private final Filter filter;
    private final long id;
    private final Long groupId;
    private final String experimentName;
    private final String variantName;
    private final List<MessageBuilder> changes;
    private final Long enrolledTime;
    /**
     * fromJson sets this to -1 when the JSON has no variantId; variantIndex uses the same -1
     * sentinel.
     */
    private final long variantId;
    private final int variantIndex;

    public BasicExperimentInfo(ConditionList trigger, Filter filter, long id, Long groupId, String experimentName,
            String variantName, List<MessageBuilder> changes, Long enrolledTime, long variantId, int variantIndex) {
        super(changes);
        this.trigger = trigger;
        this.filter = filter;
        this.id = id;
        this.groupId = groupId;
        this.experimentName = experimentName;
        this.variantName = variantName;
        // Copied so later changes to the caller's list do not alter what getChanges returns.
        this.changes = new ArrayList<MessageBuilder>(changes);
        this.enrolledTime = enrolledTime;
        this.variantId = variantId;
        this.variantIndex = variantIndex;
    }

    public long getId() {
        return id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getVariantName() {
        return variantName;
    }

    public List<MessageBuilder> getChanges() {
        return changes;
    }

    public Long getEnrolledTime() {
        return enrolledTime;
    }

    public long getVariantId() {
        return variantId;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    @Override
    public List<Criterion> getPrimaryConditions() {
        return trigger.getConditions();
    }

    @Override
    public List<Criterion> getSecondaryConditions() {
        return filter.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Trigger and filter write their keys directly into the shared object, and fromJson's
        // ConditionList and Filter parsers read them back from that same level.
        trigger.writeTo(json);
        filter.writeTo(json);
        JSONArray array = new JSONArray();
        for (MessageBuilder change : changes) {
            array.put(change.toJson());
        }
        // putOpt skips nulls, so a missing group, name or enrollment time is left out of the JSON
        // rather than written as null; fromJson reads such absences back as null.
        return json.put(ForcedValue.ID, id).putOpt(GROUP, groupId).putOpt(EXPERIMENT, experimentName)
                .putOpt(VARIANT, variantName).put(CHANGES, array).putOpt(ENROLLED, enrolledTime)
                .put(VARIANT_ID, variantId).put(VARIANT_INDEX, variantIndex);
    }

    public static BasicExperimentInfo fromJson(JSONObject json, AppContext context) throws JSONException {
        List<MessageBuilder> changes = new ArrayList<MessageBuilder>();
        // A missing or non-array changes key yields an empty change list instead of an error.
        JSONArray array = json.optJSONArray(CHANGES);
        for (int i = 0; array != null && i < array.length(); i++) {
            changes.add(MessageBuilder.parse(array.getJSONObject(i), context));
        }
        // Of this object's own keys only id is required. Group and enrolled become null when
        // absent, the names default to null, and variantId and variantIndex default to -1.
        return new BasicExperimentInfo(ConditionList.fromJson(json, context), Filter.fromJson(json, context),
                json.getLong(ForcedValue.ID), json.has(GROUP) ? json.getLong(GROUP) : null,
                json.optString(EXPERIMENT, null), json.optString(VARIANT, null), changes,
                json.has(ENROLLED) ? json.getLong(ENROLLED) : null, json.optLong(VARIANT_ID, -1),
                json.optInt(VARIANT_INDEX, -1));
    }
}
