package com.apptimize;

import android.app.Application;

public interface LifecycleSource {
    /**
     * Registers an activity lifecycle callback with this source.
     */
    void addCallback(Application.ActivityLifecycleCallbacks callback);
}
