package com.apptimize;

/**
 * Runnable that logs that a key's state still differs from the service, then reports a
 * COUNT_MISMATCH error. The report carries an ActionRequest with the client, the key and both
 * counts, and null for its other two fields.
 */
class DelayedResyncTask implements Runnable {
    final ServiceClient client;
    final String key;
    final long expected;
    final long actual;

    DelayedResyncTask(ServiceClient client, String key, long expected, long actual) {
        this.client = client;
        this.key = key;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        Logger.warn(ServiceClient.TAG, "state of " + key + " still differs from the service: " + expected + " != " + actual);
        client.errorReporter.report(ErrorCode.COUNT_MISMATCH, new ActionRequest(client, key, null, null, expected, actual));
    }
}
