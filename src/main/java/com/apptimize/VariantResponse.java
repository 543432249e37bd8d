/*
 * An immutable variant reply built from JSON by fromJson. It holds an id, the parent experiment
 * info, a feature name, optional info text and a forced value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class VariantResponse {
    private static final String PARENT = "parent";
    private static final String FEATURE = "feature";
    private static final String INFO = "info";

    final String id;
    final BasicExperimentInfo parent;
    final String featureName;
    final String info;
    final ForcedValue value;

    public VariantResponse(String id, BasicExperimentInfo parent, String featureName, String info, ForcedValue value) {
        this.id = id;
        this.parent = parent;
        this.featureName = featureName;
        this.info = info;
        this.value = value;
    }

    public static VariantResponse fromJson(JSONObject json) throws JSONException {
        // The id, parent, feature and value keys are required, so a missing one throws
        // JSONException. A missing info becomes null. The parent is parsed with a null second
        // argument.
        return new VariantResponse(json.getString(ForcedValue.ID),
                BasicExperimentInfo.fromJson(json.getJSONObject(PARENT), null), json.getString(FEATURE),
                json.optString(INFO, null), ForcedValue.fromJson(json.getJSONObject(ValueChange.VALUE)));
    }
}
