/*
 * Connection that can be opened, closed and sent raw bytes; a send may fail with IOException.
 */
package com.apptimize;

import java.io.IOException;

interface Transport {
    void connect();

    void disconnect();

    void send(byte[] data) throws IOException;
}
