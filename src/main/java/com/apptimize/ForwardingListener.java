package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final PairingConnection connectionManager;

    private ForwardingListener(PairingConnection connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void onExperimentAccessed(long experimentId) {
        connectionManager.onExperimentAccessed(experimentId);
    }

    @Override
    public void onEvent(String name, EventType eventData, Map<String, Object> appPrivateAttrMap) {
        connectionManager.onEvent(
                name,
                eventData,
                appPrivateAttrMap);

    }

    ForwardingListener(PairingConnection connectionManager, PairingConnectionAccessMarker marker) {
        this(connectionManager);
    }
}
