/*
 * Timer task that calls schedule(0) on the client's subscription.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final WebSocketClient client;

    ReconnectTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.subscription.schedule(0);
    }
}
