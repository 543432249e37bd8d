/*
 * Connects an event hub to a test runner: attach makes the hub deliver its events to the runner
 * given at creation.
 */
package com.apptimize;

import android.content.Context;

class ThirdPartyImporters {
    private final ApptimizeTestRunner runner;

    private ThirdPartyImporters(ApptimizeTestRunner runner) {
        this.runner = runner;
    }

    static ThirdPartyImporters create(Context context, ApptimizeTestRunner runner) {
        return new ThirdPartyImporters(runner);
    }

    void attach(Apptimize.EventHub hub) {
        hub.deliverTo(runner);
    }
}
