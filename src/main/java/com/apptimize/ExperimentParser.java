/*
 * Turns each top-level key of a JSON object into an ImageExperiment built from the key and its raw
 * value. Keys listed in ConfigSnapshot.keys are skipped.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class ExperimentParser {
    private ExperimentParser() {
    }

    static List<StyleProperty> parseExperiments(JSONObject json) throws JSONException {
        List<StyleProperty> experiments = new ArrayList<StyleProperty>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Reserved keys are skipped, so an object that holds only reserved keys yields an
            // empty list rather than null.
            if (!Arrays.asList(ConfigSnapshot.keys).contains(key)) {
                experiments.add(new ImageExperiment(key, json.get(key)));
            }
        }
        return experiments;
    }
}
