package com.apptimize;

import android.os.Message;

class MessageHandlerTask implements Runnable {

    final Message msg;
    final IncomingHandler handler;

    MessageHandlerTask(IncomingHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        int count = CallCounter.count;
        // Each case falls through to the next one when the counter is set.
        switch (msg.what) {

            case 1:
                handler.client.applyRemoteEvent(msg);
                if (count == 0) {
                    return;
                }
            case 2:
                handler.client.checkRemoteState(msg);
                if (count == 0) {
                    return;
                }
            case 4:
                handler.client.reset();
                if (count == 0) {
                    return;
                }
            case 3:
                if (handler.client.listener == null) return;
                if (msg.arg1 != 0) {
                    handler.client.listener.onSubscribed();
                    if (count == 0) {
                        return;
                    }
                }
                handler.client.listener.onUnsubscribed();
                if (count == 0) {
                    return;
                }
            case 5:
                handler.client.disabled = true;
                Apptimize.disable();
                if (count == 0) {
                    return;
                }
            default:
                IncomingHandler.unhandled(handler, msg);
                break;
        }
    }
}
