/*
 * Pairs an experiment with a string of extra info.
 */
package com.apptimize;

public class Variant {
    final BasicExperimentInfo experiment;
    final String info;

    public Variant(BasicExperimentInfo experiment, String info) {
        this.experiment = experiment;
        this.info = info;
    }
}
