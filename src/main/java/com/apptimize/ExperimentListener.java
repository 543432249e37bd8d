package com.apptimize;

public interface ExperimentListener {
    void onUpdate(ConfigSnapshot2 snapshot);
}
