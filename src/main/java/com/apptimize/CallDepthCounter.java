/*
 * Thread-safe nesting-depth counter: enter increments, exit decrements and count reads the current
 * value, so paired calls return it to zero.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

class CallDepthCounter {
    private final AtomicInteger depth = new AtomicInteger();

    void enter() {
        depth.incrementAndGet();
    }

    void exit() {
        depth.decrementAndGet();
    }

    int count() {
        return depth.get();
    }
}
