package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

class FileStorageLock implements StorageLock {
    private final File file;
    private final ReentrantLock threadLock = new ReentrantLock();
    private RandomAccessFile handle;
    private FileLock fileLock;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        threadLock.lock();
        if (threadLock.getHoldCount() > 1) {
            return;
        }
        try {
            handle = new RandomAccessFile(file, "rw");
            fileLock = handle.getChannel().lock();
        } catch (IOException e) {
            release();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        if (threadLock.getHoldCount() == 1) {
            release();
        } else {
            threadLock.unlock();
        }
    }

    private void release() throws IOException {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (handle != null) {
                handle.close();
            }
        } finally {
            fileLock = null;
            handle = null;
            threadLock.unlock();
        }
    }
}
