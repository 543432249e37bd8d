/*
 * Wraps one Message so that ServiceClient.dispatchWithRetry can be run for it as a Runnable.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask implements Runnable {
    final ServiceClient client;
    final Message msg;

    MessageDispatchTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        ServiceClient.dispatchWithRetry(client, this.msg);
    }
}
