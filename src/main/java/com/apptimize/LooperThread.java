/*
 * Runs a daemon thread with its own Android Looper and acts as an Executor that posts tasks to
 * that looper's Handler. startNew starts the thread and blocks until run has created the looper
 * and handler, so execute and getLooper work once it returns. dispatch passes an event to every
 * StackCacheListener, each in its own task on this thread. The session field is held here for
 * other code and is not used in this class.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class LooperThread extends Thread implements Executor {
    static private final String TAG = LooperThread.class.getSimpleName();
    /**
     * run counts this down once looper and handler are set, and startAndWait waits on it. The
     * latch also makes those two fields visible to the waiting thread.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private Looper looper;
    private Handler handler;
    SessionManager session;
    final List<StackCacheListener> listeners = new CopyOnWriteArrayList<StackCacheListener>();

    public static LooperThread startNew() {
        LooperThread looperThread = new LooperThread();
        looperThread.startAndWait();
        return looperThread;
    }

    private LooperThread() {
        super(strings[1]);
        setDaemon(true);
    }

    public Looper getLooper() {
        return looper;
    }

    private void startAndWait() {
        start();
        try {
            // An interrupt ends the wait without restoring the interrupt flag. The method then
            // returns even if run has not yet set looper and handler.
            readyLatch.await();
        } catch (InterruptedException ignored) {
        }

        Logger.debug(TAG, strings[0] + looper);
    }

    @Override
    public void run() {
        // prepare must come before myLooper, which returns null otherwise. loop blocks for the
        // rest of the thread's life.
        Looper.prepare();
        looper = Looper.myLooper();
        handler = new Handler(looper);
        readyLatch.countDown();
        Looper.loop();
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == this;
    }

    public void assertCurrent() {
        if (!isCurrentThread()) {
            throw new IllegalStateException(getName());
        }
    }

    @Override
    public void execute(Runnable task) {
        // Tasks run on this thread in the order they were posted. If the looper has quit,
        // handler.post returns false, and that result is ignored here.
        handler.post(task);
    }

    public void dispatch(EventType type, Object event) {
        // Iterates a snapshot of the copy-on-write list. The listeners run later on this thread,
        // not on the caller's thread.
        for (StackCacheListener listener : listeners) {
            execute(() -> listener.onEvent(type, event));
        }
    }

    private static final String[] strings = { decode(""), decode("") };

    // XOR-decodes an obfuscated string constant
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles over five values by character position, and each decoded string is
            // interned.
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
