/*
 * Discards the guard's stack trace cache entry on every event, whatever its type or payload.
 */
package com.apptimize;

class StackCacheListener {
    final StackGuard guard;

    StackCacheListener(StackGuard guard) {
        this.guard = guard;
    }

    void onEvent(EventType type, Object event) {
        guard.stackTraceCache.remove();
    }
}
