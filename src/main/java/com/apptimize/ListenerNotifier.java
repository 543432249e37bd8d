package com.apptimize;

import java.util.Iterator;

class ListenerNotifier implements Runnable {

    final UpdateCallback owner;

    ListenerNotifier(UpdateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int mode = LoopFlags.mode;
        for (Iterator iterator = owner.manager.getListeners().iterator(); iterator.hasNext();) {
            ExperimentListener listener = (ExperimentListener) iterator.next();
            listener.onUpdate(owner.manager.latest);
            if (mode != 0) {
                break;
            }
        }
    }
}
