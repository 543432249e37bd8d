/*
 * Collects file-download callbacks in a copy-on-write list, so registration can run alongside
 * iteration over a stable snapshot.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class CallbackRegistry {
    interface FileLoadedCallback {
        void onFileDownloaded(String fileName);
    }

    private final List<FileLoadedCallback> callbacks = new CopyOnWriteArrayList<FileLoadedCallback>();

    void register(FileLoadedCallback callback) {
        callbacks.add(callback);
    }
}
