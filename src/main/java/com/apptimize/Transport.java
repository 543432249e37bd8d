package com.apptimize;

interface Transport {
    void closeOutput();

    void disconnect();

    void send(byte[] data);
}
