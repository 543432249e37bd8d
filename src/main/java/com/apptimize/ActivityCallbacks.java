/*
 * Callback contract with one method per activity lifecycle stage, from creation to destruction
 * plus state saving, each taking the affected activity.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityCallbacks {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
