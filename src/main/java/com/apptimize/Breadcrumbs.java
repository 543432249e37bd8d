package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

final class Breadcrumbs {
    static final String TAG = Breadcrumbs.class.getSimpleName();
    private static final int LIMIT = 50;
    private static final Deque<String> trail = new ArrayDeque<String>();

    private Breadcrumbs() {
    }

    static synchronized void add(String crumb) {
        if (trail.size() == LIMIT) {
            trail.removeFirst();
        }
        trail.addLast(crumb);
        Logger.trace(TAG, crumb);
    }

    static void addWithValue(String crumb, long value) {
        add(crumb + value);
    }
}
