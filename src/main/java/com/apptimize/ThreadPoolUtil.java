package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Sets whether the core threads of a {@link ThreadPoolExecutor} may time out.
 */
/* package */ class ThreadPoolUtil {

    public static void setCoreThreadTimeout(ThreadPoolExecutor executor, boolean enabled) {
        executor.allowCoreThreadTimeOut(enabled);
    }
}
