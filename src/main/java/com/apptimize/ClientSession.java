/*
 * Schedules periodic data uploads and builds the upload request. At most one pending task runs the
 * attached manager's uploadData on the worker thread after a delay. scheduleFlush uses the
 * interval, flushNow cancels and reschedules at once, and stop blocks further scheduling. upload
 * serializes items, records, properties, state and report into one JSON body and posts it;
 * failures grow a count that sets a backoff retry, and success resets it.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSession {
    private static final String TAG = ClientSession.class.getSimpleName();
    private static final String UPLOAD_URL = "";
    private static final long DEFAULT_INTERVAL_MILLIS = 60000L;
    private final String deviceId;
    private final ConnectionManager connectionManager;
    private final AppContext appContext;
    private final long interval;
    private ExperimentManager manager;
    private Future<?> pending;
    private boolean stopped = false;
    private int failures = 0;

    public ClientSession(String appKey, String deviceId, ConnectionManager connectionManager, SettingsStore settings, Properties properties, AppContext appContext) {
        this.deviceId = deviceId;
        this.connectionManager = connectionManager;
        this.appContext = appContext;
        Long override = ApptimizeTestRunner.getSyncInterval(properties);
        // The override read from the properties wins when present; otherwise the interval is 60
        // seconds.
        this.interval = override != null ? override : DEFAULT_INTERVAL_MILLIS;
    }

    public synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    public synchronized void scheduleFlush() {
        schedule(interval);
    }

    public synchronized void flushNow() {
        if (pending != null) {
            // cancel(false) lets an upload already running finish; a cancelled future counts as
            // done, so schedule below can replace it.
            pending.cancel(false);
        }
        schedule(0);
    }

    public synchronized void stop() {
        stopped = true;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    private synchronized void schedule(long delay) {
        // Does nothing after stop, before attach, or while an earlier task is unfinished, which
        // keeps at most one upload task pending.
        if (stopped || manager == null || (pending != null && !pending.isDone())) {
            return;
        }
        final ExperimentManager target = manager;
        // The scheduler thread only hands the work to the worker thread; the manager is captured
        // now, so a later attach does not affect this task.
        pending = ThreadPools.scheduler.schedule(() -> appContext.getWorkerThread().execute(target::uploadData), delay, TimeUnit.MILLISECONDS);
    }

    public HttpURLConnection upload(List<AttributeMap> items, ConfigState state, SnapshotState report, Map<String, Object> deviceProperties, Map<String, Object> userAttributes, long originTime, List<JSONObject> records, Snapshot snapshot) {
        HttpURLConnection connection = null;
        try {
            JSONArray tracked = new JSONArray();
            for (AttributeMap item : items) {
                tracked.put(item.toJson());
            }
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("records", new JSONArray(records));
            body.put("trackingItems", tracked);
            body.put("deviceProperties", JsonUtils.toJsonObject(deviceProperties));
            body.put("userAttributes", JsonUtils.toJsonObject(userAttributes));
            body.put("originTime", originTime);
            body.put("state", state.toJson());
            body.put("report", report.toJson());
            if (snapshot != null) {
                body.put("experimentIds", new JSONArray(snapshot.getIds()));
            }
            connection = connectionManager.post(UPLOAD_URL, body);
        } catch (JSONException e) {
            Logger.error(TAG, "Could not build upload", e);
        }
        synchronized (this) {
            // The failure count feeds the backoff delay together with the interval; for example,
            // the third consecutive failure passes 3.
            if (connection != null) {
                failures = 0;
            } else {
                failures++;
                schedule(connectionManager.backoff(interval, failures));
            }
        }
        return connection;
    }
}
