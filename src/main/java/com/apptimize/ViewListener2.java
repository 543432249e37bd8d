package com.apptimize;

import android.view.View;

public interface ViewListener2 {
    void onViewBound(Experiment5 experiment, View view);

    void onExperimentChanged(Experiment5 experiment);
}
