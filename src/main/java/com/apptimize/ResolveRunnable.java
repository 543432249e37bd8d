/*
 * Asks the loader's listener to refresh, if one is set when the task runs.
 */
package com.apptimize;

class ResolveRunnable implements Runnable {
    final ImageCacheLoader loader;

    ResolveRunnable(ImageCacheLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.listener != null) {
            loader.listener.refresh();
        }
    }
}
