package com.apptimize;

/**
 * Lock that never blocks; lock and unlock do nothing.
 */
class NoOpStorageLock implements StorageLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
