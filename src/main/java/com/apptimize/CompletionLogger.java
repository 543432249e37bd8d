/*
 * A Runnable that writes one fixed debug message under the SyncManager tag and then runs a wrapped
 * completion callback, so the log line always comes before the callback on whichever thread runs
 * it. The message text is built once, when the class loads.
 */
package com.apptimize;

class CompletionLogger implements Runnable {

    private static final String TAG;
    final SyncManager syncManager;
    final Runnable completionCallback;

	CompletionLogger(SyncManager syncManager, Runnable completionCallback) {
		this.syncManager = syncManager;
		this.completionCallback = completionCallback;
	}

	@Override
	public void run() {
		// Logging happens before the callback, so the message is recorded even if the callback
		// throws.
		Logger.debug(SyncManager.tag, TAG);
		this.completionCallback.run();
	}

    static {
        // Each character is XOR-ed with the key chosen by its position modulo 5, and the interned
        // result becomes TAG; for example, position 7 falls in case 2 and uses key 2.
        char[] chars = "".toCharArray();
        // every character is XOR-ed with a five-value key; the first one is always decoded
        int position = 0;
        if (chars.length > 0) do {
            int key;
            switch (position % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        TAG = new String(chars).intern();
    }
}
