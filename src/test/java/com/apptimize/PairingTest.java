/*
 * Tests the pairing link and the config fetch against local servers. One is a stub WebSocket
 * PairingServer whose opened and closed semaphores are released on each link event; the other is a
 * plain HttpServer that counts config requests. experimentManager and pair build the collaborators
 * a PairingConnection needs around a WebSocketClient. The tests then drive the link through start,
 * server-side closes, reset, connect and the connectivity gate, waiting with awaitOpen because the
 * client opens on another thread. Other tests read a pairing key from the clipboard and check it
 * through a KeyValidationListener.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.apptimize.stubs.PairingServer;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Context context;
    private AppContext app;
    private PairingServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = new AppContext(context);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // Only tests that create a pairing server set this field, hence the null check.
            server.stop(1000);
        }
    }

    // the objects SdkInitTask builds before the pairing link
    private ExperimentManager experimentManager(ConnectionManager connectionManager) {
        EventTracker primary = Monitor.create(context, TrackerType.PRIMARY, ThreadPools.background);
        EventTracker secondary = Monitor.create(context, TrackerType.SECONDARY, ThreadPools.background);
        ResultStore resultStore = new ResultStore(primary, app);
        MetricStore metricStore = new MetricStore(primary, app);
        EventQueue eventQueue = new EventQueue(primary, resultStore, metricStore, new Registrar(), app,
                EventUploaders.create(primary, app, ThreadPools.storage), new SerialExecutor(ThreadPools.events));
        // Settings start from an empty override map rather than from runner overrides.
        SettingsStore settings = new SettingsStore(app, new HashMap<String, Object>());
        Properties properties = new Properties();
        // Every store gets the same primary tracker and app context. The given connection manager
        // serves both the metadata fetcher and the client session.
        return new ExperimentManager(new FlagStore(primary, app, false), eventQueue, metricStore, new VariantStore(primary, app),
                resultStore, new VariableStore(primary, app),
                new MetadataFetcher(primary, app, connectionManager, new Dispatcher(), ThreadPools.background),
                new CodeBlockStore(primary, app), null, new ArrayList<Apptimize.OnExperimentsProcessedListener>(),
                AppMetadata.collect(context, app), "appkey", "device", new HashMap<String, Object>(), new HashMap<String, Object>(),
                primary, secondary, new DirectExecutor(),
                new ClientSession("appkey", "device", connectionManager, settings, properties, app), context, app, settings, false, false);
    }

    private PairingConnection pair(WebSocketClient client, ConnectivityGate gate) {
        ConnectionManager connectionManager = new ConnectionManager(new HttpTransport(), new SecureRandom(),
                new ClientInfo(DeviceUtils.getPlatform(), DeviceUtils.getPlatformVersion()), "appkey", app, gate);
        // The gate's isEnabled value at this moment is passed in; the offline test shows that an
        // enabled gate keeps start from opening the link.
        return new PairingConnection("appkey", "device", "name", client, experimentManager(connectionManager), null, app, gate.isEnabled());
    }

    @Test
    public void linkConnectsTakesCommandReconnectsAndResets() throws Exception {
        server = new PairingServer();
        String url = server.startAndGetUrl();
        WebSocketClient client = new WebSocketClient(url, new PairingCallback(null), app);
        PairingConnection connection = pair(client, new ConnectivityGate(context, null, app));
        CountDownLatch refreshed = new CountDownLatch(1);
        // The listener counts down only on refresh, which the server command below should trigger.
        connection.setListener(new RefreshListener(refreshed));
        connection.start();

        // The server releases opened when it accepts a link; awaitOpen then waits until the client
        // side sees it as well.
        assertTrue(server.opened.tryAcquire(10, TimeUnit.SECONDS));
        awaitOpen(client);
        // A JSON command sent over the link leads the connection to call refresh on its listener.
        server.sendCommand(new JSONObject().put("", "").toString());
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        assertTrue(client.isOpen());

        // After the server closes the link, the client reconnects by itself: a close and then a
        // new open are both seen.
        server.closeLink();
        assertTrue(server.closed.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(server.opened.tryAcquire(10, TimeUnit.SECONDS));
        awaitOpen(client);

        // reset closes the link, leaves the client DISCONNECTED and stops reconnecting, since no
        // open arrives within four seconds.
        client.reset();
        assertTrue(server.closed.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(ConnectionState.DISCONNECTED, client.state);
        assertFalse(server.opened.tryAcquire(4, TimeUnit.SECONDS));

        // a reset while the reconnect timer waits, then a new link: the old timer does not reopen it
        client.connect();
        assertTrue(server.opened.tryAcquire(10, TimeUnit.SECONDS));
        awaitOpen(client);
        server.closeLink();
        // Polls up to 100 times at 20 ms, about two seconds, for the client to reach WAITING after
        // the server closes the link.
        for (int i = 0; i < 100 && client.state != ConnectionState.WAITING; i++) {
            Thread.sleep(20);
        }
        assertEquals(ConnectionState.WAITING, client.state);
        client.reset();
        client.connect();
        assertTrue(server.opened.tryAcquire(10, TimeUnit.SECONDS));
        awaitOpen(client);
        // Only one open follows the new connect. A second open within four seconds would mean the
        // old timer had reopened the link.
        assertFalse(server.opened.tryAcquire(4, TimeUnit.SECONDS));
        assertTrue(client.isOpen());
    }

    @Test
    public void offlineGateKeepsTheLinkDownUntilTurnedOff() throws Exception {
        ConnectivityGate online = new ConnectivityGate(context, null, app);
        // With nothing stored, a gate is neither enabled nor offline.
        assertFalse(online.isEnabled());
        assertFalse(online.isNetworkOffline());
        // Writing this stored boolean makes a gate built afterwards report enabled and offline.
        PreferenceStore.getInstance().putBoolean(context, "", true);
        ConnectivityGate gate = new ConnectivityGate(context, null, app);
        assertTrue(gate.isEnabled());
        assertTrue(gate.isNetworkOffline());

        server = new PairingServer();
        String url = server.startAndGetUrl();
        WebSocketClient client = new WebSocketClient(url, new PairingCallback(null), app);
        PairingConnection connection = pair(client, gate);
        connection.start();
        // While the gate is enabled, start leaves the client DISCONNECTED.
        assertEquals(ConnectionState.DISCONNECTED, client.state);
        // setDisabled(false) lets the link open. setDisabled(true) drops it at once, since the
        // state is DISCONNECTED right after the call, and the server then sees the close.
        connection.setDisabled(false);
        assertTrue(server.opened.tryAcquire(10, TimeUnit.SECONDS));
        awaitOpen(client);
        connection.setDisabled(true);
        assertEquals(ConnectionState.DISCONNECTED, client.state);
        assertTrue(server.closed.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test
    public void pairingKeyFromTheClipboardIsCheckedByTheValidationListener() {
        // With an empty clipboard, the config key is empty.
        assertEquals("", DeviceUtils.createConfig(context).key);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Surrounding whitespace is trimmed, so " 0123456789abXYZ\n" becomes the key
        // "0123456789abXYZ".
        clipboard.setPrimaryClip(ClipData.newPlainText(null, " 0123456789abXYZ\n"));
        AppConfig config = DeviceUtils.createConfig(context);
        assertEquals("0123456789abXYZ", config.key);

        List<String> asked = new ArrayList<String>();
        boolean[] valid = {false};
        KeyValidationListener listener = (key, packageName) -> {
            asked.add(key + " " + packageName);
            return valid[0];
        };
        AppConfig shortKey = new AppConfig();
        shortKey.key = "0123";
        // A four-character key, and an app id whose suffix differs from the key's first twelve
        // characters, both fail without the listener being asked.
        assertFalse(DeviceUtils.checkAppKey(context, "app-0123", shortKey, listener, app));
        assertFalse(DeviceUtils.checkAppKey(context, "app-9123456789ab", config, listener, app));
        assertTrue(asked.isEmpty());
        // When the first twelve characters match, the listener is asked with the full key and the
        // package name, and its false answer fails the check.
        assertFalse(DeviceUtils.checkAppKey(context, "app-0123456789ab", config, listener, app));
        assertEquals("0123456789abXYZ " + context.getPackageName(), asked.get(0));
        valid[0] = true;
        // After the listener answers true, the short key also passes. asked ends at two entries,
        // so that last call did not consult the listener.
        assertTrue(DeviceUtils.checkAppKey(context, "app-0123456789ab", config, listener, app));
        assertTrue(DeviceUtils.checkAppKey(context, "app-0123", shortKey, listener, app));
        assertEquals(2, asked.size());
    }

    @Test
    public void configIsFetchedAtStartAndWhenTheAppComesToTheForeground() throws Exception {
        Semaphore fetched = new Semaphore(0);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request counts as one fetch and gets a 500 with no body; the test needs only the
        // count.
        http.createContext("/", exchange -> {
            fetched.release();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        HttpTransport transport = new HttpTransport() {
            @Override
            public HttpURLConnection open(String url) throws java.io.IOException {
                return (HttpURLConnection) new URL(base + url).openConnection();
            }
        };
        ConnectionManager connectionManager = new ConnectionManager(transport, new SecureRandom(),
                new ClientInfo(DeviceUtils.getPlatform(), DeviceUtils.getPlatformVersion()), "appkey", app, new ConnectivityGate(context, null, app));
        ExperimentManager experiments = experimentManager(connectionManager);
        try {
            // Building the coordinator triggers one fetch. Setting up an activity brings the app
            // to the foreground and triggers another.
            new UpdateCoordinator(connectionManager, experiments, new ForegroundTracker(new LifecycleRegistry(context), app, null), app, 60000);
            assertTrue(fetched.tryAcquire(10, TimeUnit.SECONDS));
            Robolectric.buildActivity(Activity.class).setup();
            assertTrue(fetched.tryAcquire(10, TimeUnit.SECONDS));
        } finally {
            // Marking the experiment manager shut down and stopping the server run even when an
            // assert fails.
            experiments.shutdown = true;
            http.stop(0);
        }
    }

    private static void awaitOpen(WebSocketClient client) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, because the link opens on another
        // thread.
        for (int i = 0; i < 100 && !client.isOpen(); i++) {
            Thread.sleep(50);
        }
        assertTrue(client.isOpen());
    }

    /**
     * Ignores every message type and only counts the latch down on refresh.
     */
    static class RefreshListener implements MessageListener {
        final CountDownLatch refreshed;

        RefreshListener(CountDownLatch refreshed) {
            this.refreshed = refreshed;
        }

        public void handleUpdate(JSONObject m) {}
        public void handleQuery(JSONObject m) {}
        public void handleEvent(JSONObject m) {}
        public void handleTrack(JSONObject m) {}
        public void handleLoad(JSONObject m) {}
        public void handleBlocks(JSONObject m) {}

        public void refresh() {
            refreshed.countDown();
        }
    }
}
