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
                handler.this$0.applyRemoteEvent(msg);
                if (count == 0) {
                    return;
                }
            case 2:
                handler.this$0.checkRemoteState(msg);
                if (count == 0) {
                    return;
                }
            case 4:
                handler.this$0.reset();
                if (count == 0) {
                    return;
                }
            case 3:
                if (handler.this$0.listener == null) return;
                if (msg.arg1 != 0) {
                    handler.this$0.listener.onSubscribed();
                    if (count == 0) {
                        return;
                    }
                }
                handler.this$0.listener.onUnsubscribed();
                if (count == 0) {
                    return;
                }
            case 5:
                handler.this$0.disabled = true;
                Apptimize.disable();
                if (count == 0) {
                    return;
                }
            default:
                IncomingHandler._access$801(handler, msg);
                break;
        }
    }
}
