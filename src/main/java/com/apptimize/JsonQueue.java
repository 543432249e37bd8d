package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Bounded FIFO: with capacity 3 holding a, b, c, adding d leaves b, c, d.
 */
class JsonQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    JsonQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        if (items.size() == capacity) {
            items.poll();
        }
        items.add(item);
    }

    /**
     * Returns items oldest first and empties the queue in one locked step.
     */
    synchronized List<T> drain() {
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
