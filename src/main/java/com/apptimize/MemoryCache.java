package com.apptimize;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte-array cache keyed by URI; size is the total bytes stored.
 */
public class MemoryCache {
    private static final int LIMIT = 4 * 1024 * 1024;

    private final Map<URI, byte[]> entries = new LinkedHashMap<>();
    private int size;

    public synchronized byte[] get(URI uri) {
        return entries.get(uri);
    }

    public synchronized void put(URI uri, byte[] data) {
        // Removing first keeps size correct and moves a replaced entry to the end of insertion
        // order.
        remove(uri);
        entries.put(uri, data);
        size += data.length;
    }

    public synchronized void remove(URI uri) {
        byte[] old = entries.remove(uri);
        if (old != null) {
            size -= old.length;
        }
    }

    /**
     * Evicts oldest-inserted entries until the total fits 4 MiB; put never trims by itself.
     */
    public synchronized void trim() {
        Iterator<byte[]> it = entries.values().iterator();
        while (size > LIMIT && it.hasNext()) {
            size -= it.next().length;
            it.remove();
        }
    }
}
