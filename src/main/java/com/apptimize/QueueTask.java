/*
 * Hands an event builder and dispatch mode to the event queue, always on the queue's worker
 * thread.
 */
package com.apptimize;

class QueueTask implements Runnable {
    final EventQueue queue;
    final ParamsBuilderBase<?, ?> builder;
    final DispatchMode mode;

    QueueTask(EventQueue queue, ParamsBuilderBase<?, ?> builder, DispatchMode mode) {
        this.queue = queue;
        this.builder = builder;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (queue.context.getWorkerThread().isCurrentThread()) {
            queue.handleEvent(builder, mode);
        } else {
            // When called on any other thread, the task reposts itself to the worker and does its
            // work when it runs there.
            queue.context.getWorkerThread().execute(this);
        }
    }
}
