/*
 * Logs each reported error and forwards it to an experiment manager as named data. Each report
 * overload builds a fresh details map and passes it to record. Until setExperimentManager is
 * called, records wait in a pending list. Once a manager is set, they are replayed in the order
 * they arrived.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();
    static boolean active = false;

    private ExperimentManager experimentManager;
    private final List<Object[]> pending = new ArrayList<Object[]>();

    public void report(ErrorCode code) {
        record(code.name(), new HashMap<String, Object>());
    }

    public void report(ErrorCode code, Map<String, ?> details) {
        // The details are copied, so later changes to the caller's map do not alter the queued or
        // recorded entry.
        record(code.name(), new HashMap<String, Object>(details));
    }

    public void report(ErrorCode code, Throwable t) {
        Map<String, Object> details = new HashMap<String, Object>();
        // Only the exception's class name and message are kept; the message may be null.
        details.put("exception", t.getClass().getName());
        details.put("message", t.getMessage());
        record(code.name(), details);
    }

    public void report(String category, String message, String detail) {
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("message", message);
        details.put("detail", detail);
        record(category, details);
    }

    private void record(String name, Map<String, Object> details) {
        Logger.warn(TAG, name + " " + details);
        ExperimentManager manager;
        synchronized (this) {
            // The manager is read under the lock but recordData runs outside it, so the lock is
            // not held while the manager records.
            manager = experimentManager;
            if (manager == null) {
                pending.add(new Object[]{name, details});
                return;
            }
        }
        manager.recordData(name, details);
    }

    @SuppressWarnings("unchecked")
    public void setExperimentManager(ExperimentManager manager) {
        List<Object[]> queued;
        synchronized (this) {
            experimentManager = manager;
            // The queue is copied and cleared in the same locked block that sets the manager.
            // After that, record never queues again, so each pending entry is replayed exactly
            // once.
            queued = new ArrayList<Object[]>(pending);
            pending.clear();
        }
        for (Object[] item : queued) {
            manager.recordData((String) item[0], (Map<String, Object>) item[1]);
        }
    }
}
