/*
 * Runnable that checks an app key against the host package name through the listener and stores
 * the boolean result in a shared AtomicBoolean, so another thread can read the outcome after run()
 * returns.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

class AppKeyValidationTask implements Runnable {
    private final String key;
    private final KeyValidationListener listener;
    private final Context context;
    private final AtomicBoolean valid;

    AppKeyValidationTask(String key, KeyValidationListener listener, Context context, AppContext appContext, AtomicBoolean valid) {
        this.key = key;
        this.listener = listener;
        this.context = context;
        this.valid = valid;
    }

    @Override
    public void run() {
        valid.set(listener.validateKey(key, context.getPackageName()));
    }
}
