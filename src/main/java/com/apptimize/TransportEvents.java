/*
 * Reacts to pairing-link subscription events on behalf of a web socket client.
 */
package com.apptimize;

class TransportEvents implements ClientCallback {
    final WebSocketClient client;

    TransportEvents(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void onSubscribed() {
        synchronized (client) {
            // Only a client that is still starting moves to waiting, but connectTransport is
            // called whatever the state.
            if (client.state == ConnectionState.STARTING) {
                client.state = ConnectionState.WAITING;
            }
        }
        client.connectTransport();
    }

    @Override
    public void onUnsubscribed() {
        Logger.info(WebSocketClient.logTag, "pairing link held by another process, waiting");
    }
}
