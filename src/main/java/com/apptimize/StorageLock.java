/*
 * Lock and unlock operations on storage, either of which can fail with IOException.
 */
package com.apptimize;

import java.io.IOException;

interface StorageLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
