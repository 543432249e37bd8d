package com.apptimize;

/**
 * The states a connection can be in, from disconnected through connecting and open to closed or
 * waiting.
 */
enum ConnectionState {
    DISCONNECTED,
    STARTING,
    CONNECTING,
    OPEN,
    CLOSED,
    WAITING
}
