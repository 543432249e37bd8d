/*
 * Callbacks through which a Page reports its bound root view and each context update.
 */
package com.apptimize;

import android.view.View;

public interface PageListener {
    void onViewBound(Page experiment, View view);

    void onExperimentChanged(Page experiment);
}
