/*
 * Immutable list with head and tail access, used to walk its items one at a time.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TaskGroup<T> {
    private final List<T> items;

    private TaskGroup(List<T> items) {
        this.items = items;
    }

    static <T> TaskGroup<T> of(List<T> items) {
        // Copies the input, so later changes to the caller's list do not show here.
        return new TaskGroup<T>(Collections.unmodifiableList(new ArrayList<T>(items)));
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Throws on an empty group, so check isEmpty first.
     */
    T head() {
        return items.get(0);
    }

    TaskGroup<T> tail() {
        return new TaskGroup<T>(items.subList(1, items.size()));
    }
}
