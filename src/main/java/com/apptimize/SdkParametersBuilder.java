/*
 * Collects SDK parameter maps into one map; a key added later replaces the same key added earlier.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

class SdkParametersBuilder {
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    void add(Map<String, Object> sdkParameters) {
        parameters.putAll(sdkParameters);
    }
}
