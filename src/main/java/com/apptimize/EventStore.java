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

    public synchronized void flush() {
        flushScheduled = false;
        List<JSONObject> records = new ArrayList<JSONObject>(buffer);
        records.removeAll(written);
        if (records.isEmpty()) {
            return;
        }
        WriteTransaction session = tracker.getDatabase().beginWrite();
        boolean committed = false;
        try {
            for (JSONObject record : records) {
                session.add(record);
            }
            session.commit();
            committed = true;
        } finally {
            session.close();
            if (committed) {
                buffer.removeAll(records);
            }
        }
    }

    public synchronized void writeTo(WriteTransaction session) {
        written = new ArrayList<JSONObject>(buffer);
        for (JSONObject record : written) {
            session.add(record);
        }
    }

    public synchronized void onCommitted() {
        buffer.removeAll(written);
        written = new ArrayList<JSONObject>();
    }

    public synchronized void shutdown() {
        flush();
        closed = true;
    }
}
