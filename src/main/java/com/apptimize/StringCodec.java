/*
 * Base64 encoding and decoding over the standard 64-character alphabet with '=' padding. encode
 * splits input into three-byte groups and turns each into four characters through encodeChunk;
 * decode collects four significant characters at a time, skipping whitespace, and decodeBlock
 * turns them back into bytes.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class StringCodec {
    private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] DECODABET = new byte[128];

    static {
        // -9 marks invalid characters, -5 whitespace and -1 the padding sign; valid characters map
        // to their 0 to 63 position.
        Arrays.fill(DECODABET, (byte) -9);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET['='] = -1;
        DECODABET[' '] = -5;
        DECODABET['\t'] = -5;
        DECODABET['\n'] = -5;
        DECODABET['\r'] = -5;
    }

    private StringCodec() {
    }

    /**
     * Returns the same table whatever options is.
     */
    static byte[] decodingTableFor(int options) {
        return DECODABET;
    }

    static byte[] encodeChunk(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        int n = 0;
        for (int i = 0; i < numSigBytes; i++) {
            // Packs up to three bytes into a 24-bit number, first byte highest; & 0xff stops sign
            // extension of negative bytes.
            n |= (threeBytes[i] & 0xff) << (16 - 8 * i);
        }
        for (int i = 0; i < 4; i++) {
            // numSigBytes bytes need numSigBytes+1 characters: bytes 0x4D 0x61 give n=0x4D6100,
            // groups 19, 22 and 4, so "TWE=".
            b4[i] = i <= numSigBytes ? ALPHABET[(n >>> (18 - 6 * i)) & 0x3f] : (byte) '=';
        }
        return b4;
    }

    static int decodeBlock(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        int n = 0;
        int count = 0;
        // Stops at the first '=', so count is the number of data characters, up to 4.
        while (count < 4 && source[srcOffset + count] != '=') {
            n |= (DECODABET[source[srcOffset + count] & 0x7f] & 0x3f) << (18 - 6 * count);
            count++;
        }
        // Each data character after the first yields one byte: 4 characters give 3 bytes, 2 give
        // 1, and 1 or 0 give none.
        int length = Math.max(0, count - 1);
        for (int i = 0; i < length; i++) {
            destination[destOffset + i] = (byte) (n >>> (16 - 8 * i));
        }
        return length;
    }

    public static String encode(byte[] data) {
        StringBuilder builder = new StringBuilder();
        byte[] three = new byte[3];
        byte[] four = new byte[4];
        for (int i = 0; i < data.length; i += 3) {
            int n = Math.min(3, data.length - i);
            System.arraycopy(data, i, three, 0, n);
            for (byte b : encodeChunk(four, three, n, 0)) {
                builder.append((char) b);
            }
        }
        return builder.toString();
    }

    public static byte[] decode(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] four = new byte[4];
        byte[] three = new byte[3];
        int position = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // Characters at or above 128 are outside the table and count as invalid.
            int code = c < 128 ? DECODABET[c] : -9;
            if (code == -5) {
                continue;
            }
            if (code == -9) {
                throw new IOException("Bad Base64 input at " + i);
            }
            // Only significant characters are buffered, so whitespace can fall anywhere in the
            // input.
            four[position++] = (byte) c;
            if (position == 4) {
                out.write(three, 0, decodeBlock(four, 0, three, 0, 0));
                position = 0;
            }
        }
        if (position > 0) {
            // A trailing group of fewer than four characters is padded with '=' so decodeBlock
            // treats it like a padded group: "TWE" decodes to the same two bytes as "TWE=".
            Arrays.fill(four, position, 4, (byte) '=');
            out.write(three, 0, decodeBlock(four, 0, three, 0, 0));
        }
        return out.toByteArray();
    }
}
