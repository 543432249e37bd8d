package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Does nothing; getMessenger returns null, so callers must handle a null messenger.
 */
class NoOpMessageChannel implements MessageChannel {
    @Override
    public Messenger getMessenger() {
        return null;
    }

    @Override
    public void handleIncoming(Message msg) {
    }

    @Override
    public void handleOutgoing(Message msg) {
    }

    @Override
    public void logMetric(String key, long value) {
    }
}
