package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class LifecycleRegistry {
    private final Application application;

    public LifecycleRegistry(Context context) {
        // Assumes the application context is an Application; any other Context type throws
        // ClassCastException.
        this.application = (Application) context.getApplicationContext();
    }

    void register(final ActivityCallbacks callbacks) {
        // Each call registers a new adapter, so registering the same callbacks twice delivers
        // every event twice. Bundles are not passed on: callbacks see only the activity.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callbacks.onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callbacks.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callbacks.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callbacks.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                callbacks.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                callbacks.onActivitySaveInstanceState(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                callbacks.onActivityDestroyed(activity);
            }
        });
    }
}
