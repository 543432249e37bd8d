/*
 * A Callback for an HTTP request that stores the connection from a successful call in an
 * AtomicReference shared with its creator, so that code can read the connection after the request
 * completes. A failure leaves the reference untouched and logs an info message under
 * ConnectionManager's tag. The start and finish hooks do nothing. The message text is produced by
 * the static block, using the same position-keyed XOR scheme as the string tables elsewhere in the
 * package.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class SuccessConnectionCallback
implements Callback<String> {
    final ConnectionManager connectionManager;
    /**
     * Written only in onSuccess, so after a failure it still holds whatever it held before.
     */
    final AtomicReference successHttpUrlConnection;
    /**
     * Info text logged by onFailure.
     */
    private static final String MESSAGE;

    SuccessConnectionCallback(ConnectionManager connectionManager, AtomicReference successHttpUrlConnection) {
        this.connectionManager = connectionManager;
        this.successHttpUrlConnection = successHttpUrlConnection;
    }

    @Override
    public void onSuccess(String result, HttpURLConnection connection) {
        // set replaces any earlier value, so the most recent success wins.
        this.successHttpUrlConnection.set(connection);
    }

    @Override
    public void onFailure() {
        Logger.info(ConnectionManager.TAG, MESSAGE);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    static {
        // decodes the XOR-encoded message
        char[] chars = "".toCharArray();
        // Cycles five keys by index modulo 5, so characters 0 and 5 share a key.
        int length = chars.length;
        int index = 0;
        // strings of at most one character skip the first bounds check
        boolean checked = length != 1;
        while (!checked || index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
            checked = true;
        }
        MESSAGE = new String(chars).intern();
    }

}
