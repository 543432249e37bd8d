/*
 * State stack over experiment infos. claim succeeds when there is no current experiment. Otherwise
 * the config request decides by claiming the current experiment's group id.
 */
package com.apptimize;

class RequestFinalizer extends StateStack<BasicExperimentInfo, BasicExperimentInfo> {
    private ConfigRequest request;

    RequestFinalizer() {
        super(BasicExperimentInfo.class, null);
    }

    @Override
    protected BasicExperimentInfo map(BasicExperimentInfo experiment) {
        return experiment;
    }

    boolean claim() {
        BasicExperimentInfo experiment = current();
        // The request must be set through setRequest before claim meets a non-null experiment.
        return experiment == null || request.claim(experiment.getGroupId());
    }

    static ConfigRequest setRequest(RequestFinalizer finalizer, ConfigRequest request) {
        finalizer.request = request;
        return request;
    }
}
