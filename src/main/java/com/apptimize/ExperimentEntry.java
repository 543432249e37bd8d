/*
 * A JSON object describing one experiment. It holds the experiment id and four condition arrays.
 * These split the primary and the secondary conditions into those that match the client
 * configuration and those that do not, each array also filtered against that configuration.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ExperimentEntry extends JSONObject {
    /**
     * The keys are used by position: id, primary matching, primary not matching, secondary
     * matching, secondary not matching.
     */
    private static final String[] keys = {"", "", "", "", ""};

    ExperimentEntry(PairingConnection manager, Long experimentId, BasicExperimentInfo experiment, ClientConfig clientConfig) throws JSONException {
        List<Criterion> primary = experiment.getPrimaryConditions();
        List<Criterion> secondary = experiment.getSecondaryConditions();
        put(keys[0], experimentId);
        put(keys[1], Criterion.toJsonArrayFiltered(Criterion.filterMatching(primary, clientConfig), clientConfig));
        put(keys[2], Criterion.toJsonArrayFiltered(Criterion.filterNotMatching(primary, clientConfig), clientConfig));
        put(keys[3], Criterion.toJsonArrayFiltered(Criterion.filterMatching(secondary, clientConfig), clientConfig));
        put(keys[4], Criterion.toJsonArrayFiltered(Criterion.filterNotMatching(secondary, clientConfig), clientConfig));
    }
}
