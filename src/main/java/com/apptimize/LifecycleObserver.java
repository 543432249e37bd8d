package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Fragment callbacks; fragments are typed Object and must be cast by implementers.
 */
interface LifecycleObserver {
    void onActivity(Object fragment, Activity activity);

    void onCreate(Object fragment);

    void onStart(Object fragment);

    void onResume(Object fragment);

    void onViewCreated(Object fragment, View view);
}
