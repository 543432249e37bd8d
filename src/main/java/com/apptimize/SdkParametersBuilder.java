package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class SdkParametersBuilder {
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    void add(Map<String, Object> sdkParameters) {
        parameters.putAll(sdkParameters);
    }

    Map<String, Object> build() {
        return Collections.unmodifiableMap(new HashMap<String, Object>(parameters));
    }
}
