package com.apptimize;

/**
 * Runnable that calls the client's onReconnectTimer, so the reconnect timer can be scheduled as a
 * task.
 */
class ConnectionHandler implements Runnable {
    final WebSocketClient client;

    ConnectionHandler(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.onReconnectTimer();
    }
}
