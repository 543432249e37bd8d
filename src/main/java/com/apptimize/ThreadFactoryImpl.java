/*
 * Creates daemon threads, so these pool threads do not keep the JVM from exiting.
 */
package com.apptimize;

import java.util.concurrent.ThreadFactory;

class ThreadFactoryImpl implements ThreadFactory {
    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }
}
