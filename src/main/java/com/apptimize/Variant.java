package com.apptimize;

public class Variant {
    final BasicExperimentInfo state;
    final String info;

    public Variant(BasicExperimentInfo state, String info) {
        this.state = state;
        this.info = info;
    }
}
