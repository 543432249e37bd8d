/*
 * ClassHandler variant that adds a check for running on Android Oreo or later.
 */
package com.apptimize;

import android.os.Build;

class ClassChecker extends ClassHandler {
    ClassChecker(Class<?> moduleClass, AppContext appContext) {
        super(moduleClass, appContext);
    }

    boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
