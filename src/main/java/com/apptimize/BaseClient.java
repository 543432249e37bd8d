/*
 * Abstract contract for a client that reports a process id, binds, sends plain and custom events
 * with a count and argument array, takes a subscription callback, and sends subscribe, unsubscribe
 * and disable requests.
 */
package com.apptimize;

abstract class BaseClient {
    public abstract int getPid();

    public abstract void bind();

    public abstract void sendEvent(String key, String eventName, long count, Object[] args);

    public abstract void sendCustomEvent(String key, String eventName, long count, Object[] args);

    public abstract void setListener(ClientCallback listener);

    public abstract void sendSubscribe();

    public abstract void sendUnsubscribe();

    public abstract void sendDisable();
}
