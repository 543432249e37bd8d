/*
 * Service-side hub that receives Messages on its own looper thread and fans them out to registered
 * client Messengers. Clients register by pid; incoming and outgoing payloads are copied into one
 * common bundle layout and broadcast to every client except the sender, and metrics go to all. The
 * same handler also runs a single-owner lock: the first subscriber holds it, later ones queue in
 * arrival order, and unsubscribing the owner hands it to the oldest waiter. Register, broadcast,
 * subscribe and unsubscribe synchronize on this object.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class ServiceMessageChannel implements MessageChannel, Handler.Callback {
    private static final String TAG = ServiceMessageChannel.class.getSimpleName();
    private final Messenger messenger;
    /**
     * Registered client Messengers keyed by pid; a second register for the same pid replaces the
     * first.
     */
    private final Map<Integer, Messenger> clients = new HashMap<Integer, Messenger>();
    /**
     * Insertion-ordered so that the oldest waiter is promoted first.
     */
    private final Map<Integer, Messenger> waiting = new LinkedHashMap<Integer, Messenger>();
    /**
     * Pid of the current lock holder, with 0 meaning the lock is free.
     */
    private int owner = 0;

    ServiceMessageChannel(SessionManager manager, Context context, ErrorReporter errorReporter) {
        // Every message for this channel is handled on a freshly started looper thread, so
        // handleMessage calls run one after another.
        this.messenger = new Messenger(new Handler(LooperThread.startNew().getLooper(), this));
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for an unknown what lets Handler fall back to its own handling.
        switch (msg.what) {
            case 1:
                handleIncoming(msg);
                return true;
            case 2:
                register(msg.getData().getInt(ServiceClient.STRINGS[14]), msg.replyTo);
                return true;
            case 3:
                handleOutgoing(msg);
                return true;
            case 4:
                subscribe(msg.arg1, msg.replyTo);
                return true;
            case 5:
                unsubscribe(msg.arg1);
                return true;
            case 6:
                // Sends what 5 with no data; sender pid 0 means only a client registered under pid
                // 0 is skipped.
                broadcast(5, null, 0);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void handleIncoming(Message msg) {
        // The two relays read different source keys but write the same destination keys, so
        // clients see one layout whatever the direction.
        relay(msg.getData(), 12, 11, 10, 9, 8);
    }

    @Override
    public void handleOutgoing(Message msg) {
        relay(msg.getData(), 19, 18, 20, 21, 17);
    }

    @Override
    public void logMetric(String key, long value) {
        Bundle data = new Bundle();
        data.putString(ServiceClient.STRINGS[15], key);
        data.putLong(ServiceClient.STRINGS[16], value);
        broadcast(2, data, 0);
    }

    /**
     * Copies four fields from in into a new bundle and broadcasts it, skipping the client whose
     * pid is stored in the source bundle; a missing key is copied as the Bundle default, null or
     * 0.
     */
    private void relay(Bundle in, int key, int name, int count, int args, int pid) {
        String[] keys = ServiceClient.STRINGS;
        Bundle out = new Bundle();
        out.putString(keys[5], in.getString(keys[key]));
        out.putString(keys[2], in.getString(keys[name]));
        out.putLong(keys[3], in.getLong(keys[count]));
        out.putSerializable(keys[4], in.getSerializable(keys[args]));
        broadcast(1, out, in.getInt(keys[pid]));
    }

    private synchronized void register(int pid, Messenger client) {
        clients.put(pid, client);
    }

    private synchronized void broadcast(int what, Bundle data, int senderPid) {
        Iterator<Map.Entry<Integer, Messenger>> iterator = clients.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Messenger> client = iterator.next();
            // Keeps a process from receiving its own message back.
            if (client.getKey() == senderPid) {
                continue;
            }
            Message msg = Message.obtain();
            msg.what = what;
            // The same Bundle instance is attached to each outgoing message.
            msg.setData(data);
            try {
                client.getValue().send(msg);
            } catch (RemoteException e) {
                Logger.warn(TAG, "dropping client " + client.getKey(), e);
                iterator.remove();
            }
        }
    }

    private synchronized void subscribe(int pid, Messenger client) {
        // A repeated subscribe from the holder is granted again; anyone else is queued and told 0.
        if (owner == 0 || owner == pid) {
            owner = pid;
            reply(client, 1);
        } else {
            // Re-queuing a pid that is already waiting replaces its Messenger but keeps its
            // original place.
            waiting.put(pid, client);
            reply(client, 0);
        }
    }

    private synchronized void unsubscribe(int pid) {
        // A waiter that leaves is dropped from the queue even though it never held the lock.
        waiting.remove(pid);
        if (owner != pid) {
            return;
        }
        owner = 0;
        Iterator<Map.Entry<Integer, Messenger>> iterator = waiting.entrySet().iterator();
        // Example: owner 100 with waiters 200 then 300; unsubscribe(100) makes 200 the owner and
        // sends it granted 1, leaving 300 waiting.
        if (iterator.hasNext()) {
            Map.Entry<Integer, Messenger> client = iterator.next();
            iterator.remove();
            owner = client.getKey();
            reply(client.getValue(), 1);
        }
    }

    /**
     * Replies use what 3 with arg1 1 for granted and 0 for queued; a failed send is only logged
     * and leaves the lock state unchanged.
     */
    private void reply(Messenger client, int granted) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = granted;
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Logger.warn(TAG, "lock reply failed", e);
        }
    }
}
