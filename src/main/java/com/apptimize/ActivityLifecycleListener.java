/*
 * Foreground listener that is also told each time an activity resumes.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityLifecycleListener extends ForegroundListener {
    void onActivityResumed(Activity activity);
}
