/*
 * Receives activity-start notifications and onAppPaused calls.
 */
package com.apptimize;

import android.app.Activity;

interface ForegroundListener {
    void onActivityStarted(Activity activity);

    void onAppPaused();
}
