/*
 * A BaseClient that talks to no service, so most sends do nothing. sendEvent only stops the
 * stopwatch of the handler for the key. sendSubscribe answers at once through the registered
 * listener, so callers see a subscription succeed without any bound service.
 */
package com.apptimize;

class NoOpClient
extends BaseClient {
    private SessionManager manager;
    private ClientCallback listener = null;

    public NoOpClient(SessionManager sessionManager) {
        this.manager = sessionManager;
    }

    @Override
    public int getPid() {
        // Reports pid 0 rather than the real process id.
        return 0;
    }

    @Override
    public void bind() {
    }

    @Override
    public void sendEvent(String key, String eventName, long count, Object[] args) {
        this.manager.getHandler(key).getStopwatch().stop();
    }

    @Override
    public void sendCustomEvent(String key, String eventName, long count, Object[] args) {
    }

    @Override
    public void setListener(ClientCallback listener) {
        this.listener = listener;
    }

    @Override
    public void sendSubscribe() {
        if (this.listener != null) {
            this.listener.onSubscribed();
        }
    }

    @Override
    public void sendUnsubscribe() {
    }

    @Override
    public void sendDisable() {
    }
}
