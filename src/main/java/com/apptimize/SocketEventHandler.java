/*
 * Adapter that forwards each transport callback to the matching WebSocketClient method; a close is
 * passed on, with its code and reason, to scheduleReconnect.
 */
package com.apptimize;

class SocketEventHandler {
    final WebSocketClient client;

    SocketEventHandler(WebSocketClient client) {
        this.client = client;
    }

    void onOpen() {
        client.onTransportOpened();
    }

    void onText(String message) {
        client.onTextMessage(message);
    }

    void onBinary(byte[] message) {
        client.onBinaryMessage(message);
    }

    void onClose(int code, String reason) {
        client.scheduleReconnect(code, reason);
    }

    void onError(Exception e) {
        client.handleFailure(e);
    }
}
