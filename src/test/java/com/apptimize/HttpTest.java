/*
 * Tests the SDK's HTTP upload, metadata fetch and app-key check against a real loopback
 * HttpServer, plus its Base64 and data codecs. setUp starts the server on a free port and points
 * the global custom transport at it, so every ConnectionManager built by connect sends its
 * requests there. tearDown stops the server and clears the transport. The server records each
 * request body and answers with whatever status and reply the test last set, which lets one test
 * move from failure to success between calls. EventQueueTest is reused for its app context,
 * tracker and queue helpers.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Borrowed for its setUp, its app context and tracker, and its newQueue and onWorker helpers.
     */
    final EventQueueTest queues = new EventQueueTest();
    /**
     * Written from the server's handler thread and read by the test thread, hence a concurrent
     * list.
     */
    final List<String> bodies = new CopyOnWriteArrayList<String>();
    /**
     * volatile so the handler thread sees a status or reply that the test changed between
     * requests.
     */
    volatile int status = 200;
    volatile String reply = "{}";
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        queues.setUp();
        // Port 0 lets the system pick a free port; the real port is read back from getAddress to
        // build the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each body is read in full before the reply is sent, so bodies.size() counts the
            // requests that reached the server.
            bodies.add(new String(DataCodec.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length is the reply's exact byte count, so clients receive a
            // fixed-length body.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ApptimizeConfig.customTransport = new HttpTransport() {
            @Override
            public HttpURLConnection open(String url) throws IOException {
                return (HttpURLConnection) new URL(base + url).openConnection();
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so the redirect does not carry over into other tests that build transports.
        ApptimizeConfig.customTransport = null;
    }

    ConnectionManager connect() {
        AppContext app = queues.app;
        // Wrapping the custom transport in a new HttpTransport routes this manager's requests to
        // the loopback server.
        return new ConnectionManager(new HttpTransport(ApptimizeConfig.customTransport), new SecureRandom(),
                new ClientInfo(DeviceUtils.getPlatform(), DeviceUtils.getPlatformVersion()), "key", app,
                new ConnectivityGate(app.getContext(), null, app));
    }

    HttpURLConnection upload(ConnectionManager manager, List<JSONObject> records) throws Exception {
        // Minimal state: a rootset parsed from a version-only object, plus an empty id set and an
        // empty map.
        ConfigState state = new ConfigState("s", "a", "t", 0L, Rootset.fromJson(new JSONObject("{\"version\":1}"), queues.app),
                Collections.<Long>emptySet(), Collections.<String, Object>emptyMap());
        // Only the records vary between calls. The settings argument is null and every other
        // collection is empty.
        return new ClientSession("key", "device", manager, null, new java.util.Properties(), queues.app).upload(
                Collections.<AttributeMap>emptyList(), state, new SnapshotState(), Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), 0L, records, null);
    }

    @Test
    public void failedOrOfflineUploadKeepsRecordsAndBacksOff() throws Exception {
        EventQueue queue = queues.newQueue();
        queue.queueEvent("a", Collections.<String, Object>emptyMap());
        queue.releaseLatch();
        List<JSONObject> records = queues.onWorker(queue::loadPending, true);
        status = 500;
        ConnectionManager manager = connect();
        // A 500 reply makes upload return null after one request reached the server, and the
        // pending records read back unchanged.
        assertNull(upload(manager, records));
        assertEquals(1, bodies.size());
        assertEquals(records.toString(), queues.onWorker(queue::loadPending, false).toString());
        // The asserted ranges use a 1000 ms base. Attempt 1 falls in 2000 to 2999 and attempt 9 in
        // 64000 to 64999, so the delay grows with the attempt, stops at a ceiling, and adds less
        // than 1000 on top.
        long first = manager.backoff(1000, 1);
        long capped = manager.backoff(1000, 9);
        assertTrue(first >= 2000 && first < 3000);
        assertTrue(capped >= 64000 && capped < 65000);

        status = 200;
        // With this stored flag set, a fresh manager's upload returns null without reaching the
        // server. bodies stays at one even though status is now 200.
        PreferenceStore.getInstance().putBoolean(queues.app.getContext(), "", true);
        assertNull(upload(connect(), records));
        assertEquals(1, bodies.size());
    }

    @Test
    public void metadataIsFetchedAndKeptAcrossRestart() throws Exception {
        // The reply maps group to two names, which should come back as a set.
        reply = "{\"group\":[\"a\",\"b\"]}";
        ConnectionManager manager = connect();
        MetadataFetcher fetcher = new MetadataFetcher(queues.tracker, queues.app, manager, new Dispatcher(), ThreadPools.background);
        CountDownLatch done = new CountDownLatch(1);
        // The transformer runs the fetch and calls the callback when it is done, and the latch
        // waits for that callback.
        fetcher.getTransformer().execute(null, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Map<String, Set<String>> expected = Collections.<String, Set<String>>singletonMap("group", new java.util.HashSet<String>(Arrays.asList("a", "b")));
        assertEquals(expected, fetcher.getFilters());
        assertEquals(expected, fetcher.getFilterConfig().getGroups());
        // Malformed reply: the request is still made, since bodies reaches two, but the filters
        // from the first fetch are kept.
        reply = "[";
        CountDownLatch again = new CountDownLatch(1);
        fetcher.getTransformer().execute(null, again::countDown);
        assertTrue(again.await(10, TimeUnit.SECONDS));
        assertEquals(2, bodies.size());
        assertEquals(expected, fetcher.getFilters());
        // A new fetcher over the same app context starts with the same filters, so the first
        // result was stored and loaded again.
        assertEquals(expected, new MetadataFetcher(queues.tracker, queues.app, manager, new Dispatcher(), ThreadPools.background).getFilters());
    }

    @Test
    public void pairingKeyIsValidatedByServer() {
        AppConfig config = new AppConfig();
        config.key = "0123456789abcdef";
        ConnectionManager manager = connect();
        // A 403 reply makes the key check fail and a 200 makes it pass; the second request body
        // carries the key.
        status = 403;
        assertFalse(DeviceUtils.checkAppKey(queues.app.getContext(), "app-0123456789ab", config, manager, queues.app));
        status = 200;
        assertTrue(DeviceUtils.checkAppKey(queues.app.getContext(), "app-0123456789ab", config, manager, queues.app));
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(1).contains(config.key));
    }

    @Test
    public void base64CodecsMatchJdk() throws IOException {
        Random random = new Random(1);
        // Lengths 0, 7, 14 and so on up to 98 give remainders 0, 1 and 2 mod 3, so every Base64
        // padding case is hit.
        for (int n = 0; n < 100; n += 7) {
            byte[] data = new byte[n];
            random.nextBytes(data);
            String expected = Base64.getEncoder().encodeToString(data);
            assertEquals(expected, StringCodec.encode(data));
            // Decoding accepts MIME text with 8-character lines and CRLF separators, so line
            // breaks are skipped.
            assertArrayEquals(data, StringCodec.decode(Base64.getMimeEncoder(8, "\r\n".getBytes()).encodeToString(data)));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This stream's output must equal a MIME encoding with 76-character lines and bare
            // newline separators.
            Base64OutputStream stream = new Base64OutputStream(out, 9);
            stream.write(data, 0, n);
            stream.close();
            assertEquals(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data), out.toString());

            out = new ByteArrayOutputStream();
            // This stream turns the Base64 text back into the original bytes, skipping the leading
            // newline.
            stream = new Base64OutputStream(out, 0);
            stream.write(("\n" + expected).getBytes(), 0, expected.length() + 1);
            stream.close();
            assertArrayEquals(data, out.toByteArray());
        }
        // An illegal character throws IOException, both in StringCodec.decode and when written to
        // the decoding stream.
        assertThrows(IOException.class, () -> StringCodec.decode("QU$="));
        assertThrows(IOException.class, () -> new Base64OutputStream(new ByteArrayOutputStream(), 0).write('$'));
        Base64OutputStream partial = new Base64OutputStream(new ByteArrayOutputStream(), 0);
        partial.write("QUI".getBytes(), 0, 3);
        // Three characters form an incomplete group, so flushing them throws instead of emitting
        // partial bytes.
        assertThrows(IOException.class, partial::flushBuffer);
    }

    @Test
    public void dataCodecReadsStreamsAndChecksumsIgnoreOrder() {
        byte[] data = new byte[10000];
        new Random(2).nextBytes(data);
        assertArrayEquals(data, DataCodec.readAll(new ByteArrayInputStream(data)));
        // Checksums ignore list order, change when a value changes, and treat 2.0 and 2L as equal.
        assertEquals(DataCodec.checksumValue(Arrays.asList(1L, 2L, 3L)), DataCodec.checksumValue(Arrays.asList(3L, 1L, 2L)));
        assertNotEquals(DataCodec.checksumValue(Arrays.asList(1L, 2L, 3L)), DataCodec.checksumValue(Arrays.asList(1L, 2L, 4L)));
        assertEquals(DataCodec.checksumValue(Collections.singletonMap("k", 2.0)), DataCodec.checksumValue(Collections.singletonMap("k", 2L)));
    }
}
