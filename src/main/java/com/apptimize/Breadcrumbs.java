/*
 * Static helpers that log breadcrumb strings at trace level, optionally with a number appended
 * directly, so "step" and 3 give "step3".
 */
package com.apptimize;

final class Breadcrumbs {
    static final String TAG = Breadcrumbs.class.getSimpleName();

    private Breadcrumbs() {
    }

    static void add(String crumb) {
        Logger.trace(TAG, crumb);
    }

    static void addWithValue(String crumb, long value) {
        add(crumb + value);
    }
}
