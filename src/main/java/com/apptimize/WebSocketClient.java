/*
 * Manages one socket connection through a state machine held in state and guarded by this object's
 * monitor. connect moves from DISCONNECTED to STARTING and asks the session manager to subscribe.
 * connectTransport, reached from the reconnect timer, sets CONNECTING and opens the transport;
 * onTransportOpened then marks the client OPEN and notifies the listener. Incoming text frames and
 * gzip-compressed binary frames are parsed into JSON and passed to the listener. Failures and
 * closes go through scheduleReconnect, which waits in WAITING for TIMEOUT before retrying, while
 * reset forces everything back to DISCONNECTED.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
    static final String logTag = WebSocketClient.class.getSimpleName();
    /**
     * Delay in milliseconds before a reconnect attempt, passed to Timer.schedule.
     */
    private static final long TIMEOUT = 3000;
    private static final String[] MESSAGES;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        MESSAGES = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            MESSAGES[i] = decode(encoded[i]);
        }
    }

    // message texts are stored XOR-masked with a repeating five-value mask
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The position modulo 5 selects one of five mask values, and XOR with the same value
            // restores the stored char.
            switch (i % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 96;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private final String url;
    private final Transport transport;
    private final AppContext context;
    /**
     * Result of subscribing a connection handler to the services at construction.
     */
    final Subscription subscription;
    /**
     * Set once through setListener; onOpen and onData are called on it without a null check.
     */
    private JsonListener listener;
    /**
     * The pending reconnect timer, or null when none is scheduled. scheduleReconnect replaces it,
     * and it is cleared when it fires or on reset.
     */
    private Timer timer;
    /**
     * Read and written under this object's lock, except in isOpen, which reads it without locking.
     */
    ConnectionState state = ConnectionState.DISCONNECTED;
    private final TimerFactory timerFactory;
    /**
     * Set when a recoverable failure has been noted, so a repeat failure during CONNECTING is not
     * announced again; cleared once the transport opens.
     */
    private boolean reconnecting;
    /**
     * Handed to the session manager in startConnecting.
     */
    private final ClientCallback callback = new TransportEvents(this);

    public WebSocketClient(String url, SocketFactory factory, AppContext context) {
        int mode = RuntimeFlags.mode;
        this.url = url;
        this.context = context;
        timerFactory = context.getServices();
        // The transport is created once, with the parsed URI and an event handler that points back
        // at this client; URI.create throws IllegalArgumentException for a malformed url.
        transport = factory.createTransport(URI.create(url), new SocketEventHandler(this), Collections.emptyList());
        subscription = this.context.getServices().subscribe(new ConnectionHandler(this));
        if (mode != 0) {
            Logger.flag = !Logger.flag;
        }
    }

    public void setListener(JsonListener listener, boolean autoConnect) {
        synchronized (this) {
            // A listener may be set only once. With autoConnect, connecting starts at once under
            // the same lock.
            if (this.listener != null) {
                throw new IllegalStateException(MESSAGES[2]);
            }
            this.listener = listener;
            if (autoConnect) {
                connect();
            }
        }
    }

    final void connectTransport() {
        synchronized (this) {
            //can be called from reconnect task
            if (state != ConnectionState.WAITING) {
                Logger.warn(logTag, MESSAGES[8] + state);
            }
            // If a reset moved the state to DISCONNECTED while the client was waiting, the attempt
            // is dropped instead of reopening.
            if (state == ConnectionState.DISCONNECTED) {
                Logger.info(logTag, MESSAGES[9]);
                return;
            }
            state = ConnectionState.CONNECTING;
            transport.connect();
        }
    }

    final void onTransportOpened() {
        synchronized (this) {
            // If the client was reset while the socket was opening, the new socket is torn down at
            // once; if it was closed, the open is ignored.
            if (state == ConnectionState.DISCONNECTED) {
                transport.disconnect();
                return;
            }
            if (state == ConnectionState.CLOSED) {
                return;
            }
            if (state != ConnectionState.CONNECTING) {
                Logger.warn(logTag, MESSAGES[14] + state);
            }
            reconnecting = false;
            state = ConnectionState.OPEN;
            DebugLog.enable();
        }
        // Logging and onOpen run after the lock is released, so the listener does not run while
        // holding the client's lock.
        Logger.verbose(logTag, MESSAGES[13]);
        listener.onOpen();
    }

    void onTextMessage(String message) {
        synchronized (this) {
            // Frames that arrive in any state other than OPEN are logged and dropped. Only this
            // check runs under the lock; parsing and delivery do not.
            if (state != ConnectionState.OPEN) {
                Logger.info(logTag, MESSAGES[15] + message);
                return;
            }
        }
        try {
            JSONObject object = new JSONObject(message);
            DebugLog.write("", object);
            listener.onData(object);
        }
        catch (JSONException e) {
            Logger.error(logTag, MESSAGES[16], e);
        }
    }

    void onBinaryMessage(byte[] message) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                Logger.info(logTag, MESSAGES[12]);
                return;
            }
        }
        try {
            // Binary frames carry gzip-compressed JSON text. A decompression IOException is logged
            // at debug level and the frame is dropped.
            String decompressed = DataCodec.gzipDecompress(message);
            JSONObject object = new JSONObject(decompressed);
            DebugLog.write("", object);
            listener.onData(object);
        }
        catch (IOException e) {
            Logger.debug(logTag, MESSAGES[11]);
        }
        catch (JSONException e) {
            Logger.error(logTag, MESSAGES[10], e);
        }
    }

    /**
     * Announces an upcoming reconnect unless the client is closed or disconnected. It also stays
     * silent when a failure during CONNECTING was already noted.
     */
    private synchronized void markReconnecting() {
        if (state == ConnectionState.CLOSED) {
            return;
        }
        if (state == ConnectionState.DISCONNECTED) {
            return;
        }
        // mark if recoverable failure
        if (reconnecting && state == ConnectionState.CONNECTING) {
            return;
        }
        reconnecting = true;
        String note = state == ConnectionState.CONNECTING && RuntimeFlags.mode == 0 ? MESSAGES[20] : MESSAGES[18];
        Logger.notice(logTag, note + MESSAGES[19]);
    }

    void scheduleReconnect(int code, String reason) {
        JsonListener listenerToNotify = null;
        try {
            // onClose is called in finally once this block exits, even on the DISCONNECTED path,
            // where the subscription is dropped instead of scheduling a retry.
            synchronized (this) {
                listenerToNotify = listener;
                if (state == ConnectionState.DISCONNECTED) {
                    stop();
                    return;
                }
                markReconnecting();
                state = ConnectionState.WAITING;
                // Any earlier timer is cancelled so only one reconnect is pending. A new Timer is
                // created because a cancelled java.util.Timer rejects further tasks.
                if (timer != null) {
                    timer.cancel();
                }
                timer = timerFactory.newTimer();
                timer.schedule(new ReconnectTask(this), TIMEOUT);
            }
        } finally {
            if (listenerToNotify != null) {
                listenerToNotify.onClose();
            }
        }
    }

    /**
     * Clears the fired timer, then tries to connect. connectTransport returns early if a reset has
     * set DISCONNECTED in the meantime.
     */
    final void onReconnectTimer() {
        synchronized (this) {
            timer = null;
            connectTransport();
        }
    }

    /**
     * The log level depends on the state: closed or disconnected gives a warning, the first
     * failure while connecting gives a notice and sets reconnecting, later ones are silent, and
     * every other state logs at debug.
     */
    private synchronized void reportError(Exception e) {
        if (state == ConnectionState.CLOSED
                || state == ConnectionState.DISCONNECTED) {
            Logger.warnException(logTag, MESSAGES[4], e);
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            if (!reconnecting) {
                reconnecting = true;
                Logger.notice(logTag, MESSAGES[3]);
            }
            return;
        }
        Logger.debugException(logTag, MESSAGES[5], e);
    }

    void handleFailure(Exception e) {
        // The error is reported before close, because close changes the state that reportError
        // inspects.
        reportError(e);
        close();
    }

    public boolean isOpen() {
        return state == ConnectionState.OPEN;
    }

    /**
     * From CONNECTING, the client is marked CLOSED and a reconnect is scheduled directly, which
     * leaves it WAITING. From OPEN, it is marked CLOSED and the transport is disconnected.
     */
    public void close() {
        int mode = RuntimeFlags.mode;
        synchronized (this) {
            if (state == ConnectionState.DISCONNECTED) {
                return;
            }
            if (state == ConnectionState.CONNECTING) {
                DebugLog.close();
                state = ConnectionState.CLOSED;
                // scheduleReconnect runs while this lock is held, so on this path the listener's
                // onClose also runs inside the lock.
                scheduleReconnect(-1234567, MESSAGES[0]);
                if (mode == 0) {
                    return;
                }
            }
            if (state == ConnectionState.OPEN) {
                DebugLog.close();
                state = ConnectionState.CLOSED;
                transport.disconnect();
                if (mode == 0) {
                    return;
                }
            }
            Logger.info(logTag, MESSAGES[1]);
        }
    }

    /**
     * Works from any state: it cancels a pending reconnect, disconnects the transport and sets
     * DISCONNECTED, which makes the later timer, open and reconnect paths return early.
     */
    public void reset() {
        synchronized (this) {
            DebugLog.close();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            transport.disconnect();
            state = ConnectionState.DISCONNECTED;
        }
    }

    public void connect() {
        synchronized (this) {
            // Only a DISCONNECTED client can start; in any other state a warning is logged and
            // nothing changes.
            if (state != ConnectionState.DISCONNECTED) {
                Logger.warn(logTag, MESSAGES[17]);
                return;
            }
            state = ConnectionState.STARTING;
            startConnecting();
        }
    }

    final void startConnecting() {
        context.getSessionManager().setListener(callback);
        context.getSessionManager().sendSubscribe();
    }

    final void stop() {
        // Called from scheduleReconnect in the DISCONNECTED state; it sends the unsubscribe
        // counterpart of startConnecting's subscribe.
        context.getSessionManager().sendUnsubscribe();
    }

    public void send(JSONObject json) {
        synchronized (this) {
            // JSON sent while the client is not OPEN is logged and dropped, not queued.
            if (state != ConnectionState.OPEN) {
                Logger.warn(logTag, MESSAGES[7] + json.toString());
                return;
            }
        }
        DebugLog.write("", json);
        try {
            // Outgoing JSON is gzip-compressed and sent as binary, the same form onBinaryMessage
            // decodes for incoming frames.
            byte[] compressed = DataCodec.gzipCompress(json.toString());
            transport.send(compressed);
        }
        catch (IOException e) {
            Logger.error(logTag, MESSAGES[6], e);
        }
    }

    String getUrl() {
        return url;
    }
}
