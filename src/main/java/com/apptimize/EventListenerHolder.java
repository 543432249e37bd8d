package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class EventListenerHolder {
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    private EventListenerHolder() {
    }

    static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    static void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
