/*
 * Sends event, subscribe, unsubscribe and disable messages from this process to ApptimizeService
 * over an Android Messenger, binding to the service on demand. Outgoing messages are wrapped in
 * MessageDispatchTask and queued on a one-thread SerialExecutor. dispatchWithRetry is the static
 * entry to sendWithRetry, which binds and then blocks on connectedLatch until a successful
 * sendHello counts it down. Replies sent to replyMessenger are handled by IncomingHandler on a
 * dedicated LooperThread. checkRemoteState and applyRemoteEvent compare values carried in the
 * service's messages with the local handler's, and either schedule a resync or report a mismatch.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient
extends BaseClient {
    /**
     * Log tag, set to the simple class name in the static block after STRINGS.
     */
    static final String TAG;
    final Context context;
    final ErrorReporter errorReporter;
    ClientCallback listener = null;
    /**
     * Cleared by reset; sendHello and sendWithRetry dereference it, so it must be set before they
     * send.
     */
    Messenger serviceMessenger = null;
    /**
     * Guarded by this; lets bind call bindService only once until reset clears it.
     */
    private boolean bound = false;
    /**
     * Makes sendDisable queue its message at most once per instance; nothing here clears it.
     */
    boolean disabled = false;
    private final int pid;
    private final SessionManager manager;
    /**
     * Opened by a successful sendHello. reset replaces it with a closed latch, so later sends wait
     * for the next hello.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);
    /**
     * Every outgoing dispatch task is queued here, on an executor backed by a single thread.
     */
    private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
    private LooperThread looperThread;
    /**
     * Set as replyTo on the hello and subscribe messages so the service can answer this client.
     */
    private Messenger replyMessenger;
    /**
     * Holds at most one scheduled DelayedResyncTask per handler key, and is only touched under
     * that key's stopwatch lock.
     */
    private Map<String, Future> pendingFutures = new HashMap<String, Future>();
    private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);
    /**
     * Bundle keys and log messages, filled by the static block and read by index throughout.
     */
    static final String[] STRINGS;

    /**
     * Run after a DeadObjectException so that the next bindAndWait rebinds. It drops the dead
     * messenger, installs a closed latch so sends wait for a new hello, and clears bound under the
     * same lock bind uses.
     */
    public void reset() {
        this.serviceMessenger = null;
        this.connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            this.bound = false;
        }
    }

    public ServiceClient(SessionManager sessionManager, Context context, ErrorReporter errorReporter) {
        int instanceCount = SessionManager.instanceCount;
        this.manager = sessionManager;
        this.context = context;
        this.errorReporter = errorReporter;
        this.pid = Process.myPid();
        // Each instance starts its own looper thread for incoming replies.
        this.looperThread = LooperThread.startNew();
        this.replyMessenger = new Messenger(new IncomingHandler(this, this.looperThread.getLooper()));
        if (instanceCount != 0) {
            Logger.toggled = !Logger.toggled;
        }
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bind() {
        // The check and the set happen together under the lock, so concurrent callers issue one
        // bindService. The call itself runs outside the lock. BIND_AUTO_CREATE starts the service
        // if it is not already running.
        synchronized (this) {
            if (this.bound) {
                return;
            }
            this.bound = true;
        }
        Intent intent = new Intent(this.context, ApptimizeService.class);
        this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void bindAndWait() throws InterruptedException {
        this.bind();
        // Waits with no timeout; if no hello ever succeeds, the executor thread stays blocked
        // here.
        this.connectedLatch.await();
    }

    /**
     * Registers with the service by sending message type 2 with this pid and replyMessenger, then
     * opens connectedLatch. On API 15 and above, a RemoteException whose class matches
     * ClassRefs.retryableException is retried silently after 30 ms. Any other failure is logged
     * and leaves the latch closed.
     */
    final void sendHello() {
        boolean singlePass = SessionManager.instanceCount != 0;
        Bundle bundle = new Bundle();
        bundle.putInt(STRINGS[14], this.pid);
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = this.replyMessenger;
        message.setData(bundle);
        boolean retry = true;
        int attempt = 0;
        // Example: two retryable failures followed by a success run attempts 0, 1 and 2, and the
        // latch is counted down on the third; three retryable failures end the loop with nothing
        // logged.
        while (retry && attempt < 3) {
            retry = false;
            try {
                this.serviceMessenger.send(message);
                this.connectedLatch.countDown();
            }
            catch (RemoteException remoteException) {
                boolean log = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ClassRefs.retryableException.isAssignableFrom(remoteException.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                        log = false;
                    }
                    catch (InterruptedException interruptedException) {
                        // An interrupted sleep still retries; it is logged only when singlePass is
                        // set.
                        log = singlePass;
                    }
                }
                if (log) {
                    Logger.error(TAG, STRINGS[13], remoteException);
                }
            }
            ++attempt;
            // When SessionManager.instanceCount is nonzero, only one attempt is made.
            if (singlePass) {
                break;
            }
        }
    }

    final void onServiceStopped() {
    }

    /**
     * Uses the same three-attempt loop as sendHello, but binds and waits for the hello before
     * every send. An InterruptedException from the wait is logged and is not retried.
     */
    private void sendWithRetry(Message message) {
        boolean singlePass = SessionManager.instanceCount != 0;
        boolean retry = true;
        int attempt = 0;
        while (retry && attempt < 3) {
            retry = false;
            try {
                this.bindAndWait();
                this.serviceMessenger.send(message);
            }
            catch (DeadObjectException deadObjectException) {
                this.reset();
                retry = true;
            }
            catch (RemoteException remoteException) {
                boolean log = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ClassRefs.retryableException.isAssignableFrom(remoteException.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                        log = false;
                    }
                    catch (InterruptedException interruptedException) {
                        log = singlePass;
                    }
                }
                if (log) {
                    Logger.error(TAG, STRINGS[1], remoteException);
                }
            }
            catch (InterruptedException interruptedException) {
                Logger.error(TAG, STRINGS[0], interruptedException);
            }
            ++attempt;
            if (singlePass) {
                break;
            }
        }
    }

    @Override
    public void sendEvent(String key, String eventName, long count, Object[] args) {
        // Checks args before they are stored with putSerializable.
        DataCodec.checkSerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[12], key);
        bundle.putString(STRINGS[11], eventName);
        bundle.putLong(STRINGS[10], count);
        bundle.putInt(STRINGS[8], this.pid);
        bundle.putSerializable(STRINGS[9], args);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        if (this.manager.isServiceProcess()) {
            this.manager.forwardIncoming(message);
            if (SessionManager.instanceCount == 0) {
                return;
            }
        }
        this.executor.execute(new MessageDispatchTask(this, message));
    }

    @Override
    public void sendCustomEvent(String key, String eventName, long count, Object[] args) {
        DataCodec.checkSerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[19], key);
        bundle.putString(STRINGS[18], eventName);
        bundle.putLong(STRINGS[20], count);
        bundle.putInt(STRINGS[17], this.pid);
        bundle.putSerializable(STRINGS[21], args);
        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        if (this.manager.isServiceProcess()) {
            this.manager.forwardOutgoing(message);
            if (SessionManager.instanceCount == 0) {
                return;
            }
        }
        this.executor.execute(new MessageDispatchTask(this, message));
    }

    @Override
    public void setListener(ClientCallback listener) {
        this.listener = listener;
    }

    @Override
    public void sendSubscribe() {
        Message message = Message.obtain();
        message.what = 4;
        // arg1 carries the pid and replyTo carries replyMessenger, so the service knows where to
        // send replies for this process.
        message.arg1 = Process.myPid();
        message.replyTo = this.replyMessenger;
        this.executor.execute(new MessageDispatchTask(this, message));
    }

    @Override
    public void sendUnsubscribe() {
        Message message = Message.obtain();
        message.what = 5;
        // Identifies the process only by pid in arg1; no replyTo is attached.
        message.arg1 = Process.myPid();
        this.executor.execute(new MessageDispatchTask(this, message));
    }

    @Override
    public void sendDisable() {
        if (!this.disabled) {
            this.disabled = true;
            Message message = Message.obtain();
            message.what = 6;
            this.executor.execute(new MessageDispatchTask(this, message));
        }
    }

    /**
     * Starts the key's stopwatch and, under its lock, compares elapsedMillis with the value in the
     * message. On a mismatch, any pending resync for the key is cancelled and a DelayedResyncTask
     * is scheduled 2000 ms later, so a burst of mismatches leads to one resync carrying the latest
     * pair. On a match, the pending resync is cancelled and removed. Example: expected 5 and
     * actual 4 schedules a resync; a later message with 5 and 5 cancels it.
     */
    final void checkRemoteState(Message message) {
        Bundle bundle = message.getData();
        String key = bundle.getString(STRINGS[15]);
        long expected = bundle.getLong(STRINGS[16]);
        Stopwatch stopwatch = this.manager.getHandler(key).getStopwatch();
        synchronized (stopwatch) {
            stopwatch.start();
            long actual = stopwatch.elapsedMillis();
            if (expected != actual) {
                Future future = this.pendingFutures.get(key);
                if (future != null) {
                    // cancel(false) lets a resync that is already running finish.
                    future.cancel(false);
                }
                this.pendingFutures.put(key, ThreadPools.scheduler.schedule(new DelayedResyncTask(this, key, expected, actual), 2000L, TimeUnit.MILLISECONDS));
                if (SessionManager.instanceCount == 0) {
                    // When instanceCount is zero, returning here keeps the newly scheduled task
                    // pending.
                    return;
                }
            }
            Future future = this.pendingFutures.get(key);
            if (future != null) {
                future.cancel(false);
                this.pendingFutures.remove(key);
            }
        }
    }

    /**
     * Replays an event from the service on the local handler for its key. applyEvent returns the
     * local count, which is compared with the service's count. A mismatch is logged and reported
     * as COUNT_MISMATCH with an ActionRequest holding both counts. The one event name stored at
     * STRINGS[6] is exempt from this check.
     */
    final void applyRemoteEvent(Message message) {
        Bundle bundle = message.getData();
        String key = bundle.getString(STRINGS[5]);
        String eventName = bundle.getString(STRINGS[2]);
        long expected = bundle.getLong(STRINGS[3]);
        // The cast relies on the args having been stored as an Object[] with putSerializable, as
        // the send methods do.
        Object[] args = (Object[])bundle.getSerializable(STRINGS[4]);
        long actual = this.manager.getHandler(key).applyEvent(eventName, args);
        if (expected != actual && !eventName.equals(STRINGS[6])) {
            Logger.warn(TAG, String.format(STRINGS[7], eventName, key, Arrays.toString(args), expected, actual));
            this.errorReporter.report(ErrorCode.COUNT_MISMATCH, new ActionRequest(this, key, eventName, args, expected, actual));
        }
    }

    static {
        // decodes the XOR-encoded string table
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // The key for each character is chosen by its index modulo 5; for example, index 7 uses
        // the key for 7 % 5 = 2. The five keys then repeat.
        String[] decoded = new String[22];
        for (int slot = 0; slot < decoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int length = chars.length;
            int index = 0;
            // strings of at most one character skip the first bounds check
            boolean checked = length != 1;
            while (!checked || index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 66;
                        break;
                    case 2:
                        key = 25;
                        break;
                    case 3:
                        key = 57;
                        break;
                    default:
                        key = 33;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
                checked = true;
            }
            // Interning makes equal decoded strings share one instance.
            decoded[slot] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = ServiceClient.class.getSimpleName();
    }

    /**
     * Static entry that gives other classes in the package access to the private sendWithRetry.
     */
    static void dispatchWithRetry(ServiceClient serviceClient, Message message) {
        serviceClient.sendWithRetry(message);
    }

}
