package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * NoOpMessageChannel implements this with a null messenger and ignores every call.
 */
interface MessageChannel {
    Messenger getMessenger();

    void handleIncoming(Message msg);

    void handleOutgoing(Message msg);

    void logMetric(String key, long value);
}
