/*
 * Bridges Android service binding callbacks to a ServiceClient: connecting wraps the binder in a
 * Messenger stored on the client and then sends a hello, while disconnecting reports the service
 * as stopped.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ServiceConnectionHandler implements ServiceConnection {
    final ServiceClient client;

    ServiceConnectionHandler(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Assigned before sendHello is called.
        client.serviceMessenger = new Messenger(binder);
        client.sendHello();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.onServiceStopped();
    }
}
