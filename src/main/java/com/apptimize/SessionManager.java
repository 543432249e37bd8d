/*
 * Manages the link to ApptimizeService. The constructor installs no-op storage, client and channel
 * objects so calls made before setup go to them. Then initialize swaps in a file lock, a real
 * message channel when running in the service process, and a bound ServiceClient. Event,
 * subscription and listener calls go to the client, and message traffic and metrics go to the
 * channel. runLocked serializes work through the storage lock, and stop sends a disable request at
 * most once.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();
    // Messages are kept XOR-encoded and decoded once when the class is loaded.
    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };
    private BaseClient engine;
    private boolean initialized = false;
    private ErrorReporter errorReporter;
    private Context context;
    private StorageLock storage;
    private Map<String, MessageHandler> handlers;
    private boolean stopped = false;
    private MessageChannel channel;

    /**
     * Static, so the process check runs once per process and its answer is shared by every
     * instance.
     */
    static private boolean serviceProcess = false;
    static private boolean serviceChecked = false;

    public static int instanceCount = 0;

    /**
     * XORs each char with a key chosen by index mod 5, so indices 0 and 5 share a key; the result
     * is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public SessionManager(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
        this.storage = new NoOpStorageLock();
        this.handlers = new HashMap<String, MessageHandler>();
        this.engine = new NoOpClient(this);
        this.channel = new NoOpMessageChannel();
    }

    public void registerHandler(String name, MessageHandler handler) {
        handlers.put(name, handler);
    }

    public void initialize(Context context) {
        // Only the Application object itself is accepted; any other Context throws
        // IllegalArgumentException.
        if (!(context instanceof Application))
            throw new IllegalArgumentException(STRINGS[0]);
        this.context = context;
        this.storage = new FileStorageLock(new File(context.getFilesDir(), STRINGS[1]));
        // Must precede the channel choice, because isServiceProcess returns true without checking
        // while initialized is false.
        initialized = true;
        channel = isServiceProcess()
             ? new ServiceMessageChannel(this, context, errorReporter)
             : new NoOpMessageChannel();
        engine = new ServiceClient(this, context, errorReporter);
        engine.bind();
    }

    public Messenger getMessenger() {
        // Null before initialize; outside the service process the messenger comes from the no-op
        // channel.
        if (!initialized)
            return null;
        return channel.getMessenger();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isServiceProcess() {
        // Before initialize the answer is true and is not cached.
        if (!initialized)
            return true;
        if (!serviceChecked) {
            String servicePackage = DeviceUtils.getServiceProcessName(context, ApptimizeService.class.getName());
            String runningPackage = DeviceUtils.getProcessName(context);
            // Compares the process registered for ApptimizeService with the current process name.
            serviceProcess = servicePackage.equals(runningPackage);
            serviceChecked = true;
        }
        return serviceProcess;
    }

    public void verifyServiceProcess() {
        // Only logs and reports WRONG_PROCESS; nothing is thrown, so the caller carries on.
        if (!isServiceProcess()) {
            Logger.error(TAG, STRINGS[2], new Exception());
            errorReporter.report(ErrorCode.WRONG_PROCESS, new Exception());
        }
    }

    /**
     * Unlocking in finally releases the lock even if r throws, and that exception still
     * propagates. An IOException from lock or unlock is logged and reported, not thrown; if lock
     * fails, r never runs.
     */
    public void runLocked(Runnable r) {
        try {
            storage.lock();
            try {
                r.run();
            }
            finally {
                storage.unlock();
            }
        }
        catch (IOException e) {
            Logger.error(TAG, STRINGS[3], e);
            errorReporter.report(ErrorCode.STORAGE_IO, e);
        }
    }

    public void recordEvent(String key, String eventName, long count, Object[] args) {
        engine.sendEvent(key, eventName, count, args);
    }

    /**
     * Differs from recordEvent only by calling sendCustomEvent instead of sendEvent.
     */
    public void trackEvent(String key, String eventName, long count, Object[] args) {
        engine.sendCustomEvent(key, eventName, count, args);
    }

    void forwardIncoming(Message msg) {
        channel.handleIncoming(msg);
    }

    public void forwardOutgoing(Message msg) {
        channel.handleOutgoing(msg);
    }

    public void logMetric(String key, long value) {
        if (initialized)
            channel.logMetric(key, value);
    }

	public void setListener(ClientCallback callback) {
		engine.setListener(callback);
	}

    public void sendSubscribe() {
        engine.sendSubscribe();
    }

    public void sendUnsubscribe() {
        engine.sendUnsubscribe();
    }

	public int getPid() {
		return engine.getPid();
	}

    /**
     * Null for an unregistered name; registering a name twice keeps the later handler.
     */
    MessageHandler getHandler(String key) {
        return handlers.get(key);
    }

    public void stop() {
        // The flag is never cleared, so only the first call sends the disable request.
        if (stopped)
            return;
        stopped = true;
        engine.sendDisable();
    }
}
