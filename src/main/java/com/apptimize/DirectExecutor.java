/*
 * Runs each task at once on the calling thread and ignores the key; executeDelayed adds no delay.
 */
package com.apptimize;

public class DirectExecutor implements TaskExecutor {

    @Override
    public void execute(DispatchKey key, Runnable task) {
        task.run();
    }

    @Override
    public void executeDelayed(DispatchKey key, Runnable task) {
        task.run();
    }

}
