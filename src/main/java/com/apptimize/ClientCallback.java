/*
 * Callbacks reporting that a client subscription started or ended.
 */
package com.apptimize;

interface ClientCallback {
    void onSubscribed();

    void onUnsubscribed();
}
