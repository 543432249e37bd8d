package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final ConnectionManager2 connectionManager;

    private ForwardingListener(ConnectionManager2 connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void onTick(long experimentId) {
        connectionManager.onTick(experimentId);
    }

    @Override
    public void onEvent(String name, EventType eventData, Map<String, Object> appPrivateAttrMap) {
        connectionManager.onEvent(
                name,
                eventData,
                appPrivateAttrMap);

    }

    ForwardingListener(ConnectionManager2 connectionManager, r9 marker) {
        this(connectionManager);
    }
}
