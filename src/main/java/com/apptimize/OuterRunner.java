package com.apptimize;

class OuterRunner {
    interface Owner {
        void runTask(Runnable task);
    }

    final Owner owner;
    final Runnable runnable;

    OuterRunner(Owner owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }
}
