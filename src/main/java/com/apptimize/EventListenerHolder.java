/*
 * A holder that cannot be instantiated, with a static notifyListeners method that takes no
 * arguments.
 */
package com.apptimize;

final class EventListenerHolder {
    private EventListenerHolder() {
    }

    static void notifyListeners() {
    }
}
