/*
 * A Runnable that closes the connector's stream and clears the reference on success. If closing
 * fails, it logs a warning and hands the exception to the connector client's failure handler.
 */
package com.apptimize;

import java.io.IOException;

class StreamCloseTask implements Runnable {
    final Connector connector;
    private static final String[] MESSAGES;

    static {
        String[] encoded = { "", "" };
        // MESSAGES keeps the length and order of the stored array, so the indices used in run
        // refer to the same positions.
        MESSAGES = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            MESSAGES[i] = decode(encoded[i]);
        }
    }

    // message texts are stored XOR-masked with a repeating five-value mask
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The position modulo 5 picks the mask value, so the pattern repeats every five
            // characters, and XOR with the same value restores the stored char.
            switch (i % 5) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 100;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the pooled String instance for equal text.
        return new String(chars).intern();
    }

    StreamCloseTask(Connector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        // A null stream means nothing is open or it was already closed, so running the task again
        // does nothing.
        if (connector.stream == null) {
            return;
        }
        try {
            connector.stream.close();
            // The field is cleared only after close succeeds; if close throws, it still points at
            // the stream.
            connector.stream = null;
        }
        catch (IOException e) {
            Logger.warnException(Connector.logTag, MESSAGES[1], e);
            connector.client.handleFailure(e);
        }
        catch (RuntimeException e) {
            Logger.warnException(Connector.logTag, MESSAGES[0], e);
            connector.client.handleFailure(e);
        }
    }
}
