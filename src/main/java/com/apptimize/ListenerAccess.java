package com.apptimize;

/**
 * Holds no members; the private constructor blocks instantiation.
 */
final class ListenerAccess {
    private ListenerAccess() {
    }
}
