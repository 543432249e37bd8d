/*
 * Pairs an event name with the action to run for it and exposes both through getters.
 */
package com.apptimize;

public class Trigger {
    static final String RESUME = "";

    private final String event;
    private final Runnable action;

    Trigger(String event, Runnable action) {
        this.event = event;
        this.action = action;
    }

    public Runnable getAction() {
        return action;
    }

    public String getEvent() {
        return event;
    }
}
