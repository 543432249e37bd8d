package com.apptimize;

/**
 * Runs tasks on queues chosen by a {@link DispatchKey}.
 */
public interface TaskExecutor {
    /**
     * Enqueue an item onto the {@link DispatchKey} queue given.
     *
     * @param key The key for the queue to use.
     * @param runnable The task to execute.
     */
    void execute(DispatchKey key, Runnable runnable);

    /**
     * Enqueue a delayed item onto the {@link DispatchKey} queue given.
     *
     * @param key The key for the queue to use.
     * @param runnable The task to execute.
     */
    void executeDelayed(DispatchKey key, Runnable runnable);
}
