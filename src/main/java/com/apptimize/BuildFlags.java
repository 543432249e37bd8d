/*
 * Static helpers for worker threads: one builds a fixed-size pool, and two run code so that any
 * throwable is logged instead of propagated, with call returning a fallback value on failure.
 */
package com.apptimize;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BuildFlags {
    static boolean stopLoops = false;

    static ThreadPoolExecutor createThreadPool(String tag, BlockingQueue<Runnable> queue, ThreadFactory factory) {
        // At least two threads; on an eight-core device the pool has 8 core and 8 maximum threads.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                queue != null ? queue : new LinkedBlockingQueue<Runnable>(), factory);
        ThreadPoolUtil.setCoreThreadTimeout(pool, true);
        return pool;
    }

    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.error(tag, String.valueOf(t.getMessage()), t);
        }
    }

    static <T> T call(String tag, T fallback, BinderSource<? extends T> source) {
        try {
            return source.get();
        } catch (Throwable t) {
            Logger.error(tag, String.valueOf(t.getMessage()), t);
            return fallback;
        }
    }
}
