/*
 * Queues analytics records and keeps their timestamp, sequence and pending-count bookkeeping. The
 * builder-taking methods stamp a builder with a timestamp and identity, then enqueue hands it to
 * the serial executor, whose task ends in handleEvent on the worker thread; there it gets a
 * sequence number, goes into the event store and is sent to the metric store. Uploads go through
 * loadPending and then handleUploadResult, which deletes the sent rows, appends a header record
 * and rewrites the buffered records in one write transaction. The counters sequence, lastTimestamp
 * and pendingCount, plus lastAttributes, are restored from stored metadata at construction and are
 * only changed inside synchronized methods.
 */
package com.apptimize;

import android.os.StrictMode;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {

    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private static final String TAG = EventQueue.class.getSimpleName();
    private final MetricStore metricStore;
    private final SerialExecutor executor;
    private final ResultStore idGenerator;
    private final EventTracker storeProvider;
    private final EventStore eventStore;

    final AppContext context;

    /**
     * Stays null if the method lookup in the constructor fails; otherwise it is a proxy bound to
     * the worker thread.
     */
    ProxyHandle retryTask;

    /**
     * Highest sequence number handed out so far; only assignSequence advances it, one per call.
     */
    private long sequence;

    /**
     * Starts equal to the restored sequence and is only read as context in inconsistency reports.
     */
    private long lastSequenceSent;

    /**
     * Last timestamp given to a record; applyTimestamps keeps it strictly increasing unless the
     * clock falls back by a minute or more.
     */
    private long lastTimestamp;

    /** Offset in milliseconds between the elapsed-realtime clock and the wall clock. */
    private static final long startOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    /**
     * True when the most recently enqueued builder had type 14; while it is set, queueRecords
     * drops its records outside debug mode.
     */
    private boolean resetPending = false;

    /**
     * Whether the EventQueue has been shut down.
     */
    private volatile boolean shutdown = false;

    /**
     * Number of records pending upload.
     */
    private int pendingCount;

    /**
     * Attributes of the most recently queued record, used to detect attribute changes.
     */
    private Map<String, Object> lastAttributes;

    /**
     * Each call to start replaces this with a fresh latch, and releaseLatch counts it down.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);

    /** Reverses the XOR masking applied to the string table. */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public EventQueue(EventTracker provider, ResultStore idProvider, MetricStore metricStore, Registrar registrar, AppContext context, EventStore eventStore, SerialExecutor executor) {
        storeProvider = provider;
        idGenerator = idProvider;
        this.metricStore = metricStore;
        sequence = 0;
        lastTimestamp = 0;
        pendingCount = 0;
        this.context = context;
        this.eventStore = eventStore;
        this.executor = executor;
        try {
            // A failed lookup is only logged, so construction goes on with no retry proxy.
            retryTask = new ProxyFactory(this).registerMethod(STRINGS[29], EventQueue.class.getDeclaredMethod("", ParamsBuilderBase.class, DispatchMode.class)).createProxy(context.getWorkerThread());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[27], e);
        }
        // The stored metadata is read on the constructing thread, so disk access is allowed for
        // the read and the earlier policy is restored in the finally block.
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            SessionListener session = provider.getDatabase().beginRead();
            try {
                JSONObject initialMetaJson = session.readMeta();
                int initialPendingCount = session.count();
                session.commit();
                // Without stored metadata the counters stay at zero and pendingCount stays 0, even
                // if the session counted rows.
                if (initialMetaJson != null) {
                    sequence = EventMeta.parseSequence(initialMetaJson);
                    lastTimestamp = EventMeta.parseTimestamp(initialMetaJson);
                    Map<String, Object> initialAttributes = EventMeta.parseAttributes(initialMetaJson);
                    lastAttributes = Collections.unmodifiableMap(new HashMap<String, Object>(initialAttributes));
                    pendingCount = initialPendingCount;
                }
            } catch (JSONException ex) {
                Logger.error(TAG, STRINGS[28], ex);
            } finally {
                session.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        lastSequenceSent = sequence;
        registrar.register(this);
    }

    public synchronized void shutdown() {
        shutdown = true;
        eventStore.shutdown();
    }

    public void start() {
        readyLatch = new CountDownLatch(1);
        executor.execute(new StartTask(this));
    }

    public void releaseLatch() {
        readyLatch.countDown();
    }

    synchronized void handleEvent(ParamsBuilderBase<?, ?> builder, DispatchMode mode) {
        if (shutdown) {
            return;
        }
        context.getWorkerThread().assertCurrent();
        // The sequence is taken here on the worker thread, in the order events are handled, not
        // when they were submitted.
        assignSequence(builder);
        EventMeta meta = builder.build();
        int type = meta.getType();

        // Right after assignSequence the built sequence should not exceed the counter; if it does,
        // the counters are reported and logged, but the event is still stored.
        if (sequence < meta.sequence) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(STRINGS[18], STRINGS[24]);
            data.put(STRINGS[21], lastSequenceSent);
            data.put(STRINGS[25], sequence);
            data.put(STRINGS[20], pendingCount);
            data.put(STRINGS[23], meta.sequence);
            context.getErrorReporter().report(ErrorCode.INCONSISTENT_STATE, data);
            Logger.warn(TAG, STRINGS[22] + data);
        }
        // At the limit, the event is replaced by a meta record carrying the pending count
        if (pendingCount == 1000 && type != 12) {
            meta = buildPendingCountMeta(pendingCount);
        }

        if (pendingCount > 1000) {
            Logger.info(TAG, STRINGS[19]);
            return;
        }

        checkConsistency(meta);
        eventStore.add(meta);
        try {
            // A JSON failure while sending to the metric store is only logged, and the record is
            // still counted as pending.
            metricStore.send(meta.getData());
        } catch (JSONException e) {
            Logger.severe(TAG, STRINGS[26], e);
        }
        pendingCount += 1;
        lastAttributes = meta.getAttributes();

        // IMMEDIATE mode flushes the event store right away; DEFERRED leaves records buffered
        // until a later flush or upload.
        if (mode == DispatchMode.IMMEDIATE) {
            eventStore.flush();
        }
    }

    /**
     * Check the consistency of attributes.
     */
    private synchronized void checkConsistency(EventMeta event) {
        context.getWorkerThread().assertCurrent();
        // Consistency is checked only once earlier attributes are known; any mismatch is just
        // logged at debug level.
        if (lastAttributes == null) {
            return;
        }
        if (MapEquality.areEqual(event.getAttributes(), lastAttributes)) {
            return;
        }
        if (event.getName().equals(STRINGS[0]) || event.sequence == 1) {
            return;
        }
        Logger.debug(TAG, STRINGS[1]);
    }

    protected synchronized void enqueue(ParamsBuilderBase<?, ?> builder, DispatchMode mode) {
        // build() is called here only to read the type; the builder itself is what goes to the
        // executor.
        resetPending = builder.build().getType() == 14;
        // The builder is checked for serializability before it crosses to the executor's thread.
        DataCodec.checkSerializable(builder);
        executor.execute(new QueueTask(this, builder, mode));
    }

    protected synchronized void queueNamedEvent(String eventName, EventType eventType, Map<String, Object> customAttrs) {
        submit(NamedEventRequest.newBuilder().setName(eventName).setEventType(eventType).setAttributes(customAttrs), DispatchMode.IMMEDIATE);
    }

    protected synchronized void queueEvent(String name, Map<String, Object> values) {
        submit(RequestObject.newBuilder().setName(name).setParams(values), DispatchMode.DEFERRED);
    }

    protected synchronized void queueAction(ExperimentRecord action) {
        submit(RetryRequest.newBuilder().setActionId(action.getId()).setAction(action), DispatchMode.IMMEDIATE);
    }

    protected synchronized void queueFlush() {
        submit(StatusRequest.newBuilder(), DispatchMode.DEFERRED);
    }

    protected synchronized void queueUpdate() {
        submit(UpdateRequest.newBuilder(), DispatchMode.IMMEDIATE);
    }

    protected synchronized void queueSnapshot(int generation, Set<Long> launchedTestIds, List<ExperimentRecord> pendingActions) {
        submit(SnapshotRequest.newBuilder().setGeneration(generation).setTestIds(launchedTestIds).setActions(pendingActions), DispatchMode.IMMEDIATE);
    }

    /**
     * This calls enqueue directly instead of submit, so this builder skips applyTimestamps and
     * cannot trigger another clock-change record.
     */
    private synchronized void recordTimestamps(long currentDeviceTime, long elapsedRealtime) {
        if (shutdown) {
            return;
        }
        TimestampBuilder builder = TimestampRequest.newBuilder();
        // The previous value is recorded as one past the old last timestamp, then lastTimestamp
        // moves back to the current device time.
        long sourceTimestamp = lastTimestamp + 1;
        builder.setTimestamp(currentDeviceTime);
        lastTimestamp = currentDeviceTime;
        builder.setElapsedRealtime(elapsedRealtime);
        builder.setStartOffset(startOffset);
        attachIdentity(builder);
        builder.setPreviousTimestamp(sourceTimestamp).setNewTimestamp(currentDeviceTime);
        enqueue(builder, DispatchMode.DEFERRED);
    }

    private synchronized EventMeta buildPendingCountMeta(int pending) {
        context.getWorkerThread().assertCurrent();
        MetaBuilder builder = MetaRequest.newBuilder();
        stamp(builder);
        // This takes a sequence number of its own, so the event it replaces has already used one
        // from handleEvent.
        assignSequence(builder);
        return builder.setPendingCount(pending).build();
    }

    private synchronized EventMeta buildResponseMeta(List<JSONObject> events, HttpURLConnection conn) {
        context.getWorkerThread().assertCurrent();

        // Each sequence bound stays -1 if it cannot be parsed; get(0) requires at least one event.
        long firstSequence = -1;
        long lastSequence = -1;
        try {
            firstSequence = EventMeta.parseSequence(events.get(0));
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[7], e);
        }

        try {
            lastSequence = EventMeta.parseSequence(events.get(events.size() - 1));
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[8], e);
        }

        // The server time stays -1 when the header is missing or cannot be parsed.
        long serverTime = -1;
        String serverTimeStr = conn.getHeaderField(STRINGS[9]);
        if (serverTimeStr != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(STRINGS[13]);
                serverTime = format.parse(serverTimeStr).getTime();
            } catch (ParseException pe) {
                Logger.trace(TAG, STRINGS[3] + serverTimeStr, pe);
                if (EventMeta.debugMode) {
                    Logger.severe(TAG, STRINGS[12]);
                }
            }
        } else {
            Logger.severe(TAG, STRINGS[12]);
        }

        HeaderMetaBuilder builder = HeaderMetaRequest.newBuilder();
        stamp(builder);
        assignSequence(builder);

        EventMeta meta = builder.setServerTime(serverTime).setFirstSequence(firstSequence).setLastSequence(lastSequence).build();

        // The header record must come after the last uploaded event; if it does not, the counters
        // are reported and logged, and the record is still returned.
        if (lastSequence >= meta.sequence) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(STRINGS[2], STRINGS[11]);
            data.put(STRINGS[14], lastSequenceSent);
            data.put(STRINGS[10], sequence);
            data.put(STRINGS[5], pendingCount);
            data.put(STRINGS[6], meta.sequence);
            context.getErrorReporter().report(ErrorCode.INCONSISTENT_STATE, data);
            Logger.warn(TAG, STRINGS[4] + data);
        }

        return meta;
    }

    protected synchronized void queueMerge(Set<Long> launchedTestIds, List<ExperimentRecord> pendingActions) {
        submit(QueueMergeRequest.newBuilder().setTestIds(launchedTestIds).setActions(pendingActions).setMergeIdentity(idGenerator.getId(KeyRegistry.current())), DispatchMode.IMMEDIATE);
    }

    protected synchronized void queueRecords(List<AttributeMap> records) {
        // Records are skipped while a reset is pending, except in debug mode, where they are only
        // traced and then submitted.
        if (resetPending) {
            Logger.trace(TAG, STRINGS[30]);
            if (!EventMeta.debugMode) {
                return;
            }
        }
        submit(EventRequest.newBuilder().setEvents(records), DispatchMode.DEFERRED);
    }

    protected synchronized void onBatchSent(List<AttributeMap> records) {
    }

    protected synchronized void submit(ParamsBuilderBase<?, ?> builder, DispatchMode mode) {
        if (shutdown) {
            return;
        }
        stamp(builder);
        enqueue(builder, mode);
    }

    protected synchronized void submitTimed(ParamsBuilderBase<?, ?> builder, DispatchMode mode) {
        if (shutdown) {
            return;
        }
        // This reuses the device and elapsed times already on the builder instead of reading the
        // clocks again.
        stampWithTimes(builder, builder.getDeviceTime(), builder.getElapsedRealtime());
        enqueue(builder, mode);
    }

    private synchronized void stamp(ParamsBuilderBase<?, ?> builder) {
        stampWithTimes(builder, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampWithTimes(ParamsBuilderBase<?, ?> builder, long currentDeviceTime, long elapsedRealtime) {
        applyTimestamps(builder, currentDeviceTime, elapsedRealtime);
        attachIdentity(builder);
    }

    private synchronized void applyTimestamps(ParamsBuilderBase<?, ?> builder, long currentDeviceTime, long elapsedRealtime) {
        // If the clock went back by a minute or more, record the change
        if (currentDeviceTime <= lastTimestamp - 60000) {
            recordTimestamps(currentDeviceTime, elapsedRealtime);
        }

        builder.setDeviceTime(currentDeviceTime);
        // A device time at or behind the last timestamp gets lastTimestamp + 1, so timestamps stay
        // unique and increasing. Example: last 5000 and device 4990 give 5001. In debug mode a
        // forward jump adds 1 as well.
        if (currentDeviceTime > lastTimestamp) {
            builder.setTimestamp(currentDeviceTime);
            lastTimestamp = currentDeviceTime;
            if (EventMeta.debugMode) {
                builder.setTimestamp(lastTimestamp + 1);
                lastTimestamp += 1;
            }
        } else {
            builder.setTimestamp(lastTimestamp + 1);
            lastTimestamp += 1;
        }
        builder.setElapsedRealtime(elapsedRealtime);
        builder.setStartOffset(startOffset);
    }

    private synchronized void attachIdentity(ParamsBuilderBase<?, ?> builder) {
        builder.setIdentity(idGenerator.getId(KeyRegistry.current()));
    }

    private synchronized void assignSequence(ParamsBuilderBase<?, ?> builder) {
        builder.setSequence(sequence + 1);
        sequence += 1;
    }

    protected synchronized List<JSONObject> loadPending() {
        context.getWorkerThread().assertCurrent();
        // The buffered records are flushed first so that the read below returns them together with
        // the stored rows.
        eventStore.flush();
        SessionListener session = storeProvider.getDatabase().beginRead();
        List<JSONObject> events = new ArrayList<JSONObject>();
        try {
            events = session.readAll();
            session.commit();
        } finally {
            session.close();
        }
        return events;
    }

    protected synchronized boolean hasPending() {
        // Off the worker thread this returns false without touching the database, because the &&
        // skips pendingCount(), which asserts the thread.
        return context.getWorkerThread().isCurrentThread() && pendingCount() != 0;
    }

    protected synchronized int pendingCount() {
        context.getWorkerThread().assertCurrent();
        SessionListener session = storeProvider.getDatabase().beginRead();
        int result;
        try {
            result = session.count();
            session.commit();
        } finally {
            session.close();
        }
        // The total counts stored rows plus records still buffered in the event store.
        return result + eventStore.count();
    }

    protected synchronized void handleUploadResult(List<JSONObject> events, HttpURLConnection conn) {
        boolean debugMode = EventMeta.debugMode;

        context.getWorkerThread().assertCurrent();
        EventMeta meta = buildResponseMeta(events, conn);

        boolean committed = false;
        WriteTransaction session = storeProvider.getDatabase().beginWrite();
        try {
            session.remove(events);
            int newCount = session.count() + eventStore.count();
            // Removed plus remaining records should equal the tracked count; a mismatch is only
            // reported through an alert log.
            if (newCount + events.size() != pendingCount) {
                Logger.alert(TAG, STRINGS[17] + newCount + STRINGS[16] + events.size() + STRINGS[15] + pendingCount);
            }

            // The same cap as in handleEvent: exactly 1000 remaining swaps the header for a
            // pending-count record, and more than 1000 adds no record at all.
            if (newCount == 1000) {
                meta = buildPendingCountMeta(newCount);
            } else if (newCount > 1000) {
                meta = null;
            }

            if (meta != null) {
                checkConsistency(meta);
                eventStore.add(meta);
                lastAttributes = meta.getAttributes();
            }

            // The buffered records, including the header just added, are written in the same
            // transaction as the removal, so both are committed or neither is.
            eventStore.writeTo(session);

            session.commit();
            committed = true;
        } finally {
            session.close();
            if (committed) {
                // The event store is told only after a successful commit; pendingCount is
                // recounted from storage whether or not the commit succeeded.
                eventStore.onCommitted();
            }
            pendingCount = pendingCount();
        }

        if (Logger.verbose) {
            EventMeta.debugMode = !debugMode;
        }
    }
}
