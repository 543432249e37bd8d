/*
 * Orders threads with the main looper thread first, then by name, then by id. For example, two
 * threads both named worker with ids 5 and 7 sort with 5 first.
 */
package com.apptimize;

import android.os.Looper;

import java.util.Comparator;

class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        Thread main = Looper.getMainLooper().getThread();
        if (a == b) {
            return 0;
        }
        if (a == main || b == main) {
            return a == main ? -1 : 1;
        }
        int byName = a.getName().compareTo(b.getName());
        return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
    }
}
