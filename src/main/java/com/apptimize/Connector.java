/*
 * Adapts a Java-WebSocket client to the Transport interface. connect and disconnect queue work on
 * a SerialExecutor over the background pool instead of running on the caller's thread. Each run()
 * builds a new socket, publishes it through the volatile stream field and starts connecting. The
 * socket forwards its open, text, binary, close and error events to the SocketEventHandler. send
 * writes to the current socket on the caller's thread; a runtime failure there is logged and
 * handed to the client.
 */
package com.apptimize;

import java.io.Closeable;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.java_websocket.handshake.ServerHandshake;

class Connector implements Transport, Runnable {
    static final String logTag = Connector.class.getSimpleName();
    final WebSocketClient client;
    /**
     * Volatile because run() sets it on an executor thread while send reads it on whatever thread
     * calls send.
     */
    volatile Closeable stream;
    private final URI uri;
    private final SocketEventHandler handler;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Executor thread = new SerialExecutor(ThreadPools.background);

    Connector(URI uri, SocketEventHandler handler, List<Map.Entry<String, String>> headers) {
        this.uri = uri;
        this.handler = handler;
        this.client = handler.client;
        // Headers are copied into a map, so when a key repeats the last value wins.
        for (Map.Entry<String, String> header : headers) {
            this.headers.put(header.getKey(), header.getValue());
        }
    }

    @Override
    public void connect() {
        thread.execute(this);
    }

    @Override
    public void disconnect() {
        thread.execute(new StreamCloseTask(this));
    }

    @Override
    public void send(byte[] data) {
        try {
            ((Socket) stream).send(data);
        } catch (RuntimeException e) {
            Logger.warnException(logTag, "send failed", e);
            client.handleFailure(e);
        }
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        // Published before connect starts, so other threads can reach the socket while it is still
        // connecting.
        stream = socket;
        socket.connect();
    }

    private class Socket extends org.java_websocket.client.WebSocketClient implements Closeable {
        Socket() {
            super(Connector.this.uri, Connector.this.headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            handler.onOpen();
        }

        @Override
        public void onMessage(String message) {
            handler.onText(message);
        }

        @Override
        public void onMessage(ByteBuffer message) {
            // Copies only the bytes between the buffer's position and its limit into a new array
            // for the handler.
            byte[] data = new byte[message.remaining()];
            message.get(data);
            handler.onBinary(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // The remote flag is dropped; the handler receives only the code and the reason.
            handler.onClose(code, reason);
        }

        @Override
        public void onError(Exception e) {
            handler.onError(e);
        }
    }
}
