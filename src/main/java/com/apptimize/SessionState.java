/*
 * StateStack over experiments whose map step passes each experiment through unchanged, so the
 * current entry is the experiment itself.
 */
package com.apptimize;

class SessionState extends StateStack<BasicExperimentInfo, BasicExperimentInfo> {
    SessionState() {
        super(BasicExperimentInfo.class, null);
    }

    @Override
    protected BasicExperimentInfo map(BasicExperimentInfo experiment) {
        return experiment;
    }

    BasicExperimentInfo getCurrentExperiment() {
        return current();
    }
}
