/*
 * Sends HTTP requests with fixed timeouts and a user-agent header, and reports each outcome
 * through the callback: onStart first, then onSuccess or onFailure, and onFinish in every case.
 * request works on the calling thread, so post and fetch can read their callback's captured result
 * as soon as it returns. fetch gives null when the request fails. backoff computes retry delays,
 * and validateKey posts a pairing key and package name to the key check address.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager implements KeyValidationListener {
    static final String TAG = ConnectionManager.class.getSimpleName();
    private static final String KEY_CHECK_URL = "";
    /**
     * Used for both the connect and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private final HttpTransport transport;
    private final SecureRandom random;
    private final ClientInfo clientInfo;
    private final String appKey;
    private final ConnectivityGate connectivityGate;

    public ConnectionManager(HttpTransport transport, SecureRandom random, ClientInfo clientInfo, String appKey, AppContext appContext, ConnectivityGate connectivityGate) {
        this.transport = transport;
        this.random = random;
        this.clientInfo = clientInfo;
        this.appKey = appKey;
        this.connectivityGate = connectivityGate;
    }

    public void request(String url, JSONObject body, Callback<String> callback) {
        callback.onStart();
        try {
            // When the network is offline, failure is reported without opening a connection;
            // onFinish still runs through the finally block.
            if (connectivityGate.isNetworkOffline()) {
                callback.onFailure();
                return;
            }
            HttpURLConnection connection = transport.open(url);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", clientInfo.getUserAgent());
            if (body != null) {
                // Adds the app key to the caller's own body object before it is serialized.
                body.put("appKey", appKey);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    // Closed in finally so the stream is released even if write throws; that
                    // IOException then reaches the catch below.
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, counts as a failure.
            if (status < 200 || status >= 300) {
                Logger.warn(TAG, "Request failed with status " + status);
                callback.onFailure();
                return;
            }
            // The whole response body is read into memory and decoded as UTF-8, then passed to
            // onSuccess along with the connection.
            callback.onSuccess(new String(DataCodec.readAll(connection.getInputStream()), StandardCharsets.UTF_8), connection);
        } catch (IOException e) {
            Logger.warn(TAG, "Request failed", e);
            callback.onFailure();
        } catch (JSONException e) {
            Logger.error(TAG, "Bad request body", e);
            callback.onFailure();
        } finally {
            callback.onFinish();
        }
    }

    public HttpURLConnection post(String url, JSONObject body) {
        AtomicReference<HttpURLConnection> result = new AtomicReference<HttpURLConnection>();
        request(url, body, new SuccessConnectionCallback(this, result));
        // Read after request has returned; it is still null if the callback never stored a
        // connection.
        return result.get();
    }

    public String fetch(String url, JSONObject body) {
        final AtomicReference<String> response = new AtomicReference<String>();
        // The anonymous subclass keeps the base success handling and also captures the response
        // text, so a failed request leaves response null.
        request(url, body, new SuccessConnectionCallback(this, new AtomicReference<HttpURLConnection>()) {
            @Override
            public void onSuccess(String result, HttpURLConnection connection) {
                super.onSuccess(result, connection);
                response.set(result);
            }
        });
        return response.get();
    }

    public long backoff(long baseMillis, int failures) {
        // Doubles the base once for each failure, up to six doublings, then adds 0 to 999 ms of
        // jitter. With a base of 1000 and 3 failures the result is 8000 plus jitter; 10 failures
        // is capped at 64000 plus jitter.
        return (baseMillis << Math.min(failures, 6)) + random.nextInt(1000);
    }

    @Override
    public boolean validateKey(String pairingKey, String packageName) {
        try {
            JSONObject body = new JSONObject();
            body.put("pairingKey", pairingKey);
            body.put("packageName", packageName);
            // The key counts as valid exactly when post yields a non-null connection.
            return post(KEY_CHECK_URL, body) != null;
        } catch (JSONException e) {
            Logger.error(TAG, "Bad request body", e);
            return false;
        }
    }
}
