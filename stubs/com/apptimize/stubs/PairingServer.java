package com.apptimize.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

// Stand-in for the dashboard's pairing server, which is not rebuilt: a plain WebSocket server on
// 127.0.0.1 that accepts the developer-mode link, can send it one inbound command.
public class PairingServer extends WebSocketServer {
    public final Semaphore opened = new Semaphore(0);
    public final Semaphore closed = new Semaphore(0);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile WebSocket link;

    public PairingServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    public String startAndGetUrl() throws InterruptedException {
        start();
        started.await();
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    public void sendCommand(String json) {
        link.send(json);
    }

    public void closeLink() {
        link.close();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        link = conn;
        opened.release();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closed.release();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
    }
}
