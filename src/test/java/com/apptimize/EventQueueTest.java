/*
 * Robolectric tests for the event queue. Records queued before the latch is released must keep
 * their order, and sequence numbering must continue across queue restarts. At the pending limit,
 * an overflow event must be replaced by one meta record and the rest dropped. Each queue gets a
 * fresh serial executor over the events pool. Reads go through the app's worker thread, optionally
 * only after the serial executor has drained its queued work.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    AppContext app;
    EventTracker tracker;
    SerialExecutor serial;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        app = new AppContext(context);
        // Shared by every queue built within a test, so a second queue reads the records the first
        // one stored.
        tracker = Monitor.create(context, TrackerType.PRIMARY, ThreadPools.background);
    }

    /**
     * Replaces the serial field, so a later onWorker call with afterQueued set targets the newest
     * queue's executor.
     */
    EventQueue newQueue() {
        serial = new SerialExecutor(ThreadPools.events);
        EventQueue queue = new EventQueue(tracker, new ResultStore(tracker, app), new MetricStore(tracker, app), new Registrar(), app,
                EventUploaders.create(tracker, app, ThreadPools.storage), serial);
        queue.start();
        return queue;
    }

    <T> T onWorker(Callable<T> task, boolean afterQueued) throws Exception {
        // With afterQueued set, the read reaches the worker only after every task already on the
        // serial executor has run, so it sees the records those tasks queued. Waits at most 20 s.
        FutureTask<T> future = new FutureTask<T>(task);
        if (afterQueued) {
            serial.execute(() -> app.getWorkerThread().execute(future));
        } else {
            app.getWorkerThread().execute(future);
        }
        return future.get(20, TimeUnit.SECONDS);
    }

    /**
     * Reads one long field from each record in list order. getLong throws if a record lacks the
     * field.
     */
    static long[] field(List<JSONObject> records, String name) throws Exception {
        long[] values = new long[records.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = records.get(i).getLong(name);
        }
        return values;
    }

    @Test
    public void recordsQueuedBeforeReleaseAreKeptInSequence() throws Exception {
        EventQueue queue = newQueue();
        assertFalse(onWorker(queue::hasPending, false));
        queue.queueEvent("data", Collections.<String, Object>singletonMap("k", 1L));
        queue.queueNamedEvent("named", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        queue.queueAction(new ExperimentRecord(7, 8, 0));
        // Before releaseLatch nothing is pending, even though three records were queued.
        assertTrue(onWorker(queue::loadPending, false).isEmpty());
        queue.releaseLatch();
        List<JSONObject> records = onWorker(queue::loadPending, true);
        // Sequence and type are 1, 2 and 3, in the order the event, the named event and the action
        // were queued.
        assertEquals("[1, 2, 3]", Arrays.toString(field(records, "sequence")));
        assertEquals("[1, 2, 3]", Arrays.toString(field(records, "type")));
        assertTrue(onWorker(queue::hasPending, true));

        // A new queue over the same tracker continues the numbering, so its first record gets
        // sequence 4.
        EventQueue restarted = newQueue();
        restarted.queueEvent("again", Collections.<String, Object>emptyMap());
        restarted.releaseLatch();
        records = onWorker(restarted::loadPending, true);
        assertEquals("[1, 2, 3, 4]", Arrays.toString(field(records, "sequence")));
    }

    @Test
    public void limitReplacesEventWithMetaRecordAndDropsTheRest() throws Exception {
        // Seeds 999 stored records with sequences 1 to 999 directly through a write transaction.
        WriteTransaction write = tracker.getDatabase().beginWrite();
        for (int i = 1; i <= 999; i++) {
            write.add(RequestObject.newBuilder().setName("e").setSequence(i).build().getData());
        }
        write.commit();
        write.close();
        EventQueue queue = newQueue();
        queue.releaseLatch();
        for (int i = 0; i < 3; i++) {
            queue.queueEvent("e", Collections.<String, Object>emptyMap());
        }
        List<JSONObject> records = onWorker(queue::loadPending, true);
        // The first queued event takes sequence 1000 and reaches the limit. The second becomes a
        // meta record with type 12 and pendingCount 1000, and the third is dropped, giving 999 + 1
        // + 1 = 1001 records.
        assertEquals(1001, records.size());
        assertEquals(1000, records.get(999).getLong("sequence"));
        JSONObject last = records.get(1000);
        assertEquals(12, last.getInt("type"));
        assertEquals(1000, last.getInt("pendingCount"));
    }
}
