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

    static List<Experiment2> parseExperiments(JSONObject json) throws JSONException {
        List<Experiment2> experiments = new ArrayList<Experiment2>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!Arrays.asList(ConfigSnapshot.keys).contains(key)) {
                experiments.add(new ImageExperiment(key, json.get(key)));
            }
        }
        return experiments;
    }
}
