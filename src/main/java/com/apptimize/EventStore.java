/*
 * Buffers events as JSON and saves them to the tracker's database in write transactions. add
 * serializes an event and keeps at most one flush waiting on the executor. flush writes the
 * buffered records not already handed to an outside transaction, then drops them from the buffer
 * after the commit. writeTo and onCommitted form a second path: a caller writes the buffer into
 * its own transaction, then confirms the commit so those records are removed. shutdown flushes
 * once and then makes add ignore new events.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    private static final String TAG = EventStore.class.getSimpleName();
    private final EventTracker tracker;
    private final AppContext context;
    private final Executor executor;
    private final List<JSONObject> buffer = new ArrayList<JSONObject>();
    private List<JSONObject> written = new ArrayList<JSONObject>();
    private boolean flushScheduled = false;
    private boolean closed = false;

    EventStore(EventTracker tracker, AppContext context, Executor executor) {
        this.tracker = tracker;
        this.context = context;
        this.executor = executor;
    }

    public synchronized void add(EventMeta meta) {
        if (closed) {
            return;
        }
        try {
            buffer.add(meta.getData());
        } catch (JSONException e) {
            Logger.error(TAG, "Could not serialize event", e);
            context.getErrorReporter().report(ErrorCode.SERIALIZATION, e);
            return;
        }
        // The flag folds many adds into one executor task until that task starts flushing.
        if (!flushScheduled) {
            flushScheduled = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        }
    }

    public synchronized int count() {
        return buffer.size();
    }

    public void flush() {
        synchronized (this) {
            // The flag is cleared before writing, so an add that arrives during this flush
            // schedules another flush.
            flushScheduled = false;
            // Returns when every buffered record is already part of an outside transaction. An
            // empty buffer also returns here, because containsAll of an empty list is true.
            if (written.containsAll(buffer)) {
                return;
            }
        }
        WriteTransaction session = tracker.getDatabase().beginWrite();
        try {
            List<JSONObject> records;
            synchronized (this) {
                records = new ArrayList<JSONObject>(buffer);
                // JSONObject does not override equals, so removeAll matches records by reference.
                // Only the exact objects handed to writeTo are excluded.
                records.removeAll(written);
            }
            for (JSONObject record : records) {
                session.add(record);
            }
            session.commit();
            synchronized (this) {
                // Records are removed only after a successful commit. If commit throws, they stay
                // buffered for a later flush.
                buffer.removeAll(records);
            }
        } finally {
            session.close();
        }
    }

    public synchronized void writeTo(WriteTransaction session) {
        // Remembers exactly which records were handed over, so onCommitted removes only those.
        // Events added after this call stay buffered.
        written = new ArrayList<JSONObject>(buffer);
        for (JSONObject record : written) {
            session.add(record);
        }
    }

    public synchronized void onCommitted() {
        buffer.removeAll(written);
        written = new ArrayList<JSONObject>();
    }

    /**
     * flush runs before closed is set, so events added during that flush are still buffered but
     * may wait for a later flush that never comes once closed.
     */
    public void shutdown() {
        flush();
        synchronized (this) {
            closed = true;
        }
    }
}
