package com.apptimize;

import java.util.Iterator;

class ListenerNotifier implements Runnable {

    final UpdateCallback owner;

    ListenerNotifier(UpdateCallback _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        int mode = LoopFlags.mode;
        for (Iterator iterator = owner.this$0.getListeners().iterator(); iterator.hasNext();) {
            ExperimentListener listener = (ExperimentListener) iterator.next();
            listener.onUpdate(owner.this$0.latest);
            if (mode != 0) {
                break;
            }
        }
    }
}
