/*
 * Runs and then discards the callbacks waiting on one image request id.
 */
package com.apptimize;

import java.util.List;

class PendingCallbacksRunnable implements Runnable {
    final ImageCacheLoader loader;
    final int requestId;

    PendingCallbacksRunnable(ImageCacheLoader loader, int requestId) {
        this.loader = loader;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // The list is removed before it runs, so a second run with the same id finds nothing and
        // does nothing.
        List<Runnable> callbacks = loader.pendingCallbacks.remove(requestId);
        if (callbacks != null) {
            for (Runnable callback : callbacks) {
                callback.run();
            }
        }
    }
}
