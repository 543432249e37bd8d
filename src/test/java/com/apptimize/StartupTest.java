/*
 * Exercises the public Apptimize entry points against one shared SDK instance, which the begun
 * flag lets start only once. started() makes attribute and tracking calls before setup. It then
 * points the SDK's custom transport at a loopback HTTP server that answers config downloads with a
 * version-3 config and every upload with status 500, and waits for the runner's first state. Each
 * test calls started() first and then checks one area: repeated setup, test dispatch, variables,
 * attributes, config values, tracking, polling, failed uploads and listeners. Because state is
 * shared, counts such as the number of uploads are taken relative to their value at the start of a
 * test.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Test block whose two methods only record their names in ran, so a test can see which branch
     * Apptimize chose and in what order.
     */
    public static class Block extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variant1() {
            ran.add("variant1");
        }
    }

    /**
     * Set under the class lock in started(), so the setup sequence below runs at most once however
     * many tests call it.
     */
    static boolean begun;
    /**
     * Bodies of uploads, appended on the HTTP server's handler thread and read on the test thread,
     * hence the copy-on-write list.
     */
    static final List<String> uploads = new CopyOnWriteArrayList<String>();
    /**
     * Value of the early attribute as read back once setup finished; the first test expects 7.
     */
    static Object early;

    static synchronized ApptimizeTestRunner started() throws Exception {
        if (!begun) {
            begun = true;
            // These calls precede setup; setupStartsOnceAndDeliversEarlyCalls later checks that
            // the attribute survived and that no events are left pending.
            Apptimize.setUserAttribute("early", 7);
            Apptimize.track("early");
            Apptimize.track("early", 2.0);
            // Port 0 lets the OS pick a free port on the loopback address; the transport below
            // reads it back through getAddress().
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(DataCodec.readAll(exchange.getRequestBody()));
                // A body containing trackingItems is treated as an event upload and recorded; any
                // other request is answered as a config request.
                boolean upload = body.contains("trackingItems");
                if (upload) {
                    uploads.add(body);
                }
                byte[] reply = (upload ? "{}" : "{\"version\":3,\"tracking\":[{\"k\":1}]}").getBytes();
                // Uploads get status 500, so they fail and their records should stay queued;
                // config requests get 200 with a config whose version is 3.
                exchange.sendResponseHeaders(upload ? 500 : 200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
            ApptimizeConfig.customTransportEnabled = true;
            ApptimizeConfig.customTransport = new HttpTransport() {
                @Override
                public HttpURLConnection open(String url) throws IOException {
                    // Every URL the SDK asks for becomes a path on the local server.
                    return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + url).openConnection();
                }
            };
            Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
            // Polls every 10 ms for up to 1000 rounds, about 10 seconds, until the runner exists
            // and its store has a current state; on timeout it falls through and later assertions
            // fail.
            for (int i = 0; i < 1000 && (Apptimize.testRunner == null || Apptimize.testRunner.getStore().getCurrentState() == null); i++) {
                Thread.sleep(10);
            }
            // The early attribute is read while holding Apptimize.initLock, so the read cannot
            // interleave with code holding that same lock.
            synchronized (Apptimize.initLock) {
                early = Apptimize.getUserAttribute("early");
            }
        }
        return Apptimize.testRunner;
    }

    /**
     * True when any ERROR-level entry was logged under Apptimize.TAG; callers clear ShadowLog
     * first so only the calls under test count.
     */
    private static boolean guardReported() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Apptimize.TAG)) {
            if (item.type == Log.ERROR) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setupStartsOnceAndDeliversEarlyCalls() throws Exception {
        ApptimizeTestRunner runner = started();
        AppContext context = Apptimize.appContext;
        assertNotNull(Apptimize.anrWatchdog);
        // No pending events shows the two early track calls were handed on after setup.
        assertFalse(Apptimize.eventHub.hasPendingEvents());
        assertEquals(7, early);

        // A second setup with a different key must be ignored: the runner and app context stay the
        // very same objects.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "other");
        assertSame(runner, Apptimize.testRunner);
        assertSame(context, Apptimize.appContext);
    }

    @Test
    public void runTestPicksBaselineOrNamedVariant() throws Exception {
        started();
        Block block = new Block();
        // An unknown test name chooses no variant, so only baseline runs.
        Apptimize.runTest("unknown", block);
        assertEquals("[baseline]", block.ran.toString());

        // A TestMethod naming variant1 makes invokeTest run that method, and the call returns
        // null.
        assertNull(ApptimizeTestRunner.invokeTest(block, new TestMethod("t", "variant1", false, null, null), "t", null));
        assertEquals("[baseline, variant1]", block.ran.toString());
        // An exception thrown by the app's own baseline must reach the caller rather than be
        // swallowed.
        try {
            Apptimize.runTest("unknown", new Block() {
                @Override
                public void baseline() {
                    throw new IllegalStateException("app fault");
                }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void variableReadsItsDefault() throws Exception {
        started();
        ShadowLog.clear();
        // With no downloaded variant for these names each variable yields its default, with
        // caching both on and off, and nothing is logged as an error.
        assertEquals(Integer.valueOf(5), ApptimizeVar.create("count", "int", null, 5).value());
        Apptimize.setCachingEnabled(true);
        assertEquals("x", ApptimizeVar.create("label", "string", null, "x").value());
        Apptimize.setCachingEnabled(false);
        assertFalse(guardReported());
    }

    @Test
    public void userAttributesSetReadClear() throws Exception {
        started();
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", Apptimize.getUserAttribute("plan"));
        Apptimize.clearUserAttributes();
        assertNull(Apptimize.getUserAttribute("plan"));
    }

    @Test
    public void configValueIsReadBackAsSet() throws Exception {
        started();
        Apptimize.setConfigValue("first");
        assertEquals("first", Apptimize.getConfigValue());
        Apptimize.setConfigValue("second");
        assertEquals("second", Apptimize.getConfigValue());
    }

    @Test
    public void trackAndFlushAreGuarded() throws Exception {
        started();
        ShadowLog.clear();
        Apptimize.flushEvents();
        assertFalse(guardReported());
        Apptimize.track("clicked");
        Apptimize.track("bought", 3.5);
        // Tracking with and without a value must not create any test info entries.
        assertEquals(0, Apptimize.getTestInfo().size());
    }

    @Test
    public void pollerAppliesTheDownloadedConfig() throws Exception {
        ExperimentManager manager = started().getStore();
        // Version 3 is the one the loopback server returns for config requests, so this shows the
        // poller fetched and applied it.
        assertEquals(3, manager.getCurrentState().getConfig().getVersion());
    }

    @Test
    public void failedUploadOnTheSessionThreadKeepsRecordsAndTheThreadGoesOn() throws Exception {
        ExperimentManager manager = started().getStore();
        // Count taken first because uploads may already hold bodies from earlier flushes.
        int sent = uploads.size();
        manager.eventDispatcher.flushNow();
        // Waits up to about 10 seconds for one new upload to reach the server.
        for (int i = 0; i < 1000 && uploads.size() == sent; i++) {
            Thread.sleep(10);
        }
        JSONArray uploaded = new JSONObject(uploads.get(sent)).getJSONArray("records");
        // loadPending runs as a task on the app's worker thread, and the test waits up to 10
        // seconds for its result.
        FutureTask<List<JSONObject>> pending = new FutureTask<List<JSONObject>>(manager.dataQueue::loadPending);
        Apptimize.appContext.getWorkerThread().execute(pending);
        List<JSONObject> kept = pending.get(10, TimeUnit.SECONDS);
        assertTrue(uploaded.length() > 0);
        // Since the server answered the upload with 500, every uploaded record must still be
        // pending, in the same order.
        for (int i = 0; i < uploaded.length(); i++) {
            assertEquals(uploaded.get(i).toString(), kept.get(i).toString());
        }
    }

    @Test
    public void listenersReachTheManager() throws Exception {
        ExperimentManager manager = started().getStore();
        List<String> runs = new ArrayList<String>();
        Apptimize.setOnExperimentRunListener((name, variant, rollout) -> runs.add(name + "/" + variant + "/" + rollout));
        // The run listener task runs inline; the listener gets experiment name, variant name and
        // rollout flag, here exp, v and true.
        new ExperimentManager.RunListenerTask(manager, new BasicExperimentInfo(null, null, 1, null, "exp", "v",
                new ArrayList<MessageBuilder>(), null, 2, 0), true).run();
        assertEquals("[exp/v/true]", runs.toString());

        // A one-element array lets the lambda count calls, since locals captured by a lambda must
        // be effectively final.
        int[] removedCalls = {0};
        Apptimize.OnExperimentsProcessedListener removed = () -> removedCalls[0]++;
        Apptimize.addOnExperimentsProcessedListener(removed);
        Apptimize.removeOnExperimentsProcessedListener(removed);
        CountDownLatch processed = new CountDownLatch(1);
        Apptimize.addOnExperimentsProcessedListener(processed::countDown);
        // Scheduling processing must reach the remaining listener within 5 seconds, while the
        // removed one stays at zero calls.
        manager.scheduleRunnable();
        assertTrue(processed.await(5, TimeUnit.SECONDS));
        assertEquals(0, removedCalls[0]);
    }
}
