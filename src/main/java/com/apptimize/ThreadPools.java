/*
 * Creates shared executors once, when the class loads, and holds them in static final fields. Most
 * of them are single-threaded, so tasks on each of those run one at a time in submission order.
 * threadPool comes from BuildFlags, and four executors take their threads from ThreadFactoryImpl.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {
    public static final String TAG = ThreadPools.class.getSimpleName();

    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final ThreadPoolExecutor threadPool =
            BuildFlags.createThreadPool(TAG, null, new ThreadFactoryImpl());

    /**
     * A cached pool creates threads on demand and reuses idle ones, so background tasks can run in
     * parallel.
     */
    public static final ExecutorService background = Executors.newCachedThreadPool(new ThreadFactoryImpl());

    public static final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactoryImpl());

    public static final ExecutorService storage = Executors.newSingleThreadExecutor(new ThreadFactoryImpl());
}
