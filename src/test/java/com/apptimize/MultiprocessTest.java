/*
 * Tests the cross-process pieces by talking to the SDK's service channel through Android
 * Messengers, all inside one Robolectric process. Peer plays a client process with its own looper
 * thread and reply queue. send builds a message whose what code, pid and replyTo drive the
 * service, and assertReply checks the what and arg1 of the next reply. The tests cover the order
 * in which grants pass among peers, a ServiceClient bound through a shadowed service connection,
 * the single-process SessionManager, and the file lock.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiprocessTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ErrorReporter errors = new ErrorReporter();
    /**
     * All tests share this channel; its messenger is the target of send and is what the bound
     * service hands out.
     */
    private final ServiceMessageChannel service = new ServiceMessageChannel(new SessionManager(errors), context, errors);

    // a client process: its reply Messenger and what the service sent it
    private static class Peer {
        final BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
        /**
         * The handler runs on its own looper thread, so replies arrive asynchronously and collect
         * in the queue.
         */
        final Messenger messenger = new Messenger(new Handler(LooperThread.startNew().getLooper(), msg -> {
            // A copy is queued because the looper recycles the dispatched message once the handler
            // returns.
            got.add(Message.obtain(msg));
            return true;
        }));

        Message next() throws InterruptedException {
            // Returns null after five seconds without a reply, which fails the calling test.
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    private void send(int what, int pid, Peer from) throws Exception {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = pid;
        // A null peer sends with no replyTo, for messages that expect no answer.
        msg.replyTo = from == null ? null : from.messenger;
        Bundle data = new Bundle();
        // The pid travels both in arg1 and in the data bundle.
        data.putInt("", pid);
        msg.setData(data);
        service.getMessenger().send(msg);
    }

    private static void assertReply(Peer peer, int what, int arg1) throws InterruptedException {
        Message msg = peer.next();
        assertEquals(what, msg.what);
        assertEquals(arg1, msg.arg1);
    }

    @Test
    public void serviceGrantsTheLinkLockInOrderAndSpreadsADisable() throws Exception {
        Peer a = new Peer(), b = new Peer(), c = new Peer();
        // The first what 4, from pid 1, gets reply 3 with arg1 1. Pids 2 and 3, asking next, get
        // arg1 0.
        send(4, 1, a);
        assertReply(a, 3, 1);
        send(4, 2, b);
        assertReply(b, 3, 0);
        send(4, 3, c);
        assertReply(c, 3, 0);
        // what 5 for pid 2 drops its pending request. what 5 for pid 1 then passes arg1 1 to pid
        // 3, skipping pid 2 even though it asked first.
        send(5, 2, null);
        send(5, 1, null);
        assertReply(c, 3, 1);
        // Once pid 3 sends what 5, pid 2 asking again is granted at once.
        send(5, 3, null);
        send(4, 2, b);
        assertReply(b, 3, 1);

        // Peers that sent what 2 receive later broadcasts. what 1 from pid 1 reaches b but not a,
        // the sender, and what 6 reaches a and b as what 5. c never sent what 2 and gets nothing
        // within 200 ms.
        send(2, 1, a);
        send(2, 2, b);
        send(1, 1, a);
        assertEquals(1, b.next().what);
        send(6, 0, null);
        assertEquals(5, a.next().what);
        assertEquals(5, b.next().what);
        assertNull(c.got.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void serviceClientWaitsForTheLockHeldByAnotherProcess() throws Exception {
        ApptimizeService bound = new ApptimizeService();
        bound.messenger = service.getMessenger();
        // The shadow hands onBind's binder straight to the client's connection, so bind links the
        // client to the shared channel with no real service.
        shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ApptimizeService.class), bound.onBind(null));
        CountDownLatch waiting = new CountDownLatch(1), granted = new CountDownLatch(1);
        ServiceClient client = new ServiceClient(new SessionManager(errors), context, errors);
        client.bind();
        client.setListener(new ClientCallback() {
            public void onSubscribed() {
                granted.countDown();
            }

            public void onUnsubscribed() {
                waiting.countDown();
            }
        });
        Peer other = new Peer();
        // Another peer takes the grant first, so the client's request has to wait.
        send(4, 1, other);
        assertReply(other, 3, 1);
        client.sendSubscribe();
        // While pid 1 holds the grant, the client is told onUnsubscribed and granted stays at 1.
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        assertEquals(1, granted.getCount());
        // Once pid 1 sends what 5, the client's onSubscribed fires.
        send(5, 1, null);
        assertTrue(granted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void singleProcessSessionUsesTheNoOpPieces() {
        SessionManager session = new SessionManager(errors);
        boolean[] ran = {false}, subscribed = {false};
        // Both calls take effect before the asserts with no looper idling, so the single-process
        // path runs them synchronously.
        session.runLocked(() -> ran[0] = true);
        session.setListener(new ClientCallback() {
            public void onSubscribed() {
                subscribed[0] = true;
            }

            public void onUnsubscribed() {
            }
        });
        session.sendSubscribe();
        assertTrue(ran[0]);
        assertTrue(subscribed[0]);
    }

    @Test
    public void fileStorageLockHoldsTheFileAgainstOtherThreads() throws Exception {
        File file = new File(context.getFilesDir(), "lock");
        FileStorageLock lock = new FileStorageLock(file);
        lock.lock();
        // Within one JVM, tryLock on a file already locked through another channel throws
        // OverlappingFileLockException, so reaching fail means the lock was not held.
        try (RandomAccessFile other = new RandomAccessFile(file, "rw")) {
            other.getChannel().tryLock();
            fail("file not locked");
        } catch (OverlappingFileLockException expected) {
        }
        CountDownLatch acquired = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            try {
                lock.lock();
                acquired.countDown();
                lock.unlock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        // 200 ms pass without the latch dropping, which shows the second thread is blocked in lock
        // while the test holds it.
        assertFalse(acquired.await(200, TimeUnit.MILLISECONDS));
        lock.unlock();
        assertTrue(acquired.await(5, TimeUnit.SECONDS));
        thread.join();
        // After both unlocks a new channel can lock the file, so no lock is left behind.
        try (RandomAccessFile other = new RandomAccessFile(file, "rw")) {
            assertTrue(other.getChannel().tryLock().isValid());
        }
    }
}
