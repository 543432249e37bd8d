package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class IncomingHandler extends Handler {
    final ServiceClient client;

    IncomingHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message goes through MessageHandlerTask, which gets this handler to fall back on.
        new MessageHandlerTask(this, msg).run();
    }

    /**
     * Static bridge to the private fallback, which runs Handler's default handleMessage, an empty
     * method.
     */
    static void unhandled(IncomingHandler handler, Message msg) {
        handler.unhandled(msg);
    }

    private void unhandled(Message msg) {
        super.handleMessage(msg);
    }
}
