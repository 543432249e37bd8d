/*
 * Combines an in-process ReentrantLock with an exclusive lock on a file, so threads here and
 * processes sharing the file take turns. lock takes the thread lock first, then opens the file and
 * blocks until its channel lock is granted. unlock closes the file, which releases the channel
 * lock, and then releases the thread lock.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

class FileStorageLock implements StorageLock {
    private final File file;
    private final ReentrantLock threadLock = new ReentrantLock();
    private RandomAccessFile handle;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        threadLock.lock();
        try {
            handle = new RandomAccessFile(file, "rw");
            handle.getChannel().lock();
        } catch (IOException e) {
            // On failure, unlock closes any file already opened and releases the thread lock, so a
            // failed lock leaves nothing held.
            unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        try {
            if (handle != null) {
                handle.close();
            }
        } finally {
            // The handle is cleared and the thread lock released in finally, so the thread lock is
            // freed even if close throws.
            handle = null;
            threadLock.unlock();
        }
    }
}
