/*
 * When filters change, asks the experiment manager to refresh experiments with two empty maps,
 * unless the manager has been shut down.
 */
package com.apptimize;

import java.util.Collections;

class FilterChangeListener {
    private final ExperimentManager manager;

    FilterChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onFiltersChanged() {
        if (!manager.shutdown) {
            manager.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        }
    }
}
