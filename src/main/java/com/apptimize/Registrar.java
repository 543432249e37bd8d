package com.apptimize;

public class Registrar {
    /**
     * Does nothing with the queue.
     */
    public void register(EventQueue queue) {
    }
}
