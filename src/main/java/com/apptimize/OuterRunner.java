package com.apptimize;

/**
 * Holds an owner and a runnable; both start null.
 */
class OuterRunner {
    interface Owner {
        void runTask(Runnable task);
    }

    Owner owner;
    Runnable runnable;
}
