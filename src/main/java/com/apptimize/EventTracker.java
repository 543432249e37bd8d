package com.apptimize;

public class EventTracker {
    private final ServiceBridge database;
    private final Monitor dispatcher;

    EventTracker(ServiceBridge database, Monitor dispatcher) {
        this.database = database;
        this.dispatcher = dispatcher;
    }

    public ServiceBridge getDatabase() {
        return database;
    }

    public Monitor getDispatcher() {
        return dispatcher;
    }
}
