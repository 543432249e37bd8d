/*
 * Runs an OuterRunner's wrapped runnable through its owner's runTask method.
 */
package com.apptimize;

class RunnableForwarder implements Runnable {
    final OuterRunner outer;

    RunnableForwarder(OuterRunner outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.owner.runTask(outer.runnable);
    }
}
