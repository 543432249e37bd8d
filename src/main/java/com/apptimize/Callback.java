/*
 * Lifecycle callbacks for a request: start, success with the result and connection, failure, and
 * finish.
 */
package com.apptimize;

import java.net.HttpURLConnection;

interface Callback<T> {
    void onStart();

    void onSuccess(T result, HttpURLConnection connection);

    void onFailure();

    void onFinish();
}
