package com.apptimize;

import java.io.IOException;

interface Transport {
    void closeOutput();

    void disconnect();

    void send(byte[] data) throws IOException;
}
