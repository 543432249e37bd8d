/*
 * Holds an immutable copy of SDK parameter key-value pairs as a config node with no children. A
 * visitor receives the node through its own accept overload. The node converts to and from JSON
 * objects whose keys are the map keys.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParametersNode extends ConfigInfo {
    private final Map<String, Object> sdkParameters;

    public ParametersNode(Map<String, Object> sdkParameters) {
        super(Collections.<Visitable>emptyList());
        this.sdkParameters = Collections.unmodifiableMap(new HashMap<String, Object>(sdkParameters));
    }

    public Map<String, Object> getSdkParameters() {
        return sdkParameters;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    public JSONObject toJson() {
        return new JSONObject(sdkParameters);
    }

    public static ParametersNode fromJson(JSONObject json) throws JSONException {
        return new ParametersNode(JsonUtils.toStringMap(json));
    }
}
