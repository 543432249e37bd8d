package com.apptimize;

public class Registrar {
    private EventQueue queue;

    public synchronized void register(EventQueue queue) {
        this.queue = queue;
    }
}
