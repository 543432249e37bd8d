/*
 * Blocks the running thread until the queue's ready latch opens.
 */
package com.apptimize;

class StartTask implements Runnable {
    final EventQueue queue;

    StartTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            queue.readyLatch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it; the task then
            // ends without waiting further.
            Thread.currentThread().interrupt();
        }
    }
}
