/*
 * A factory that cannot be instantiated. Its create method builds an EventStore from a tracker, an
 * app context and a storage executor.
 */
package com.apptimize;

import java.util.concurrent.Executor;

public final class EventUploaders {
    private EventUploaders() {
    }

    public static EventStore create(EventTracker tracker, AppContext context, Executor storage) {
        return new EventStore(tracker, context, storage);
    }
}
