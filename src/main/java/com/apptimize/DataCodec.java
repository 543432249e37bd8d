/*
 * Static byte and string utilities for stream reading, gzip, RSA-style public-key encryption,
 * digests and order-independent checksums. encrypt parses the bundled X.509 publicKey, splits the
 * UTF-style encoded text into cipher blocks through runCipherBlocks, and hands the joined output
 * to StringCodec. digestOfSets hashes the sorted union of several string lists, so list order and
 * duplicates do not change the result. checksumValue and checksumMap recurse through nested
 * collections and maps, combining parts with XOR so that element order does not matter. Charset,
 * algorithm and log-message names are read from the strings table built in the static block.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class DataCodec {
    /**
     * Indexed by position: charset names, algorithm and cipher names, a byte format pattern, the
     * null marker for checksums and log messages.
     */
    private static final String[] strings;

    static {
        // Each entry is stored XOR-scrambled with a five-value key.
        int[] key = {81, 113, 66, 86, 53};
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
                i++;
            }
            strings[n] = new String(chars).intern();
        }
    }

    private static final String logTag = DataCodec.class.getSimpleName();

    // X.509-encoded public key
    public static final byte[] publicKey = new byte[]{};

    //
    // InputStream.readAll
    //

    public static byte[] readAll(InputStream stream) {
        boolean stop = BuildFlags.stopLoops;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            try {
                byte[] buffer = new byte[4096];
                int count;

                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    if (stop) break;
                }

                stream.close();

                return out.toByteArray();
            } finally {
                stream.close();
                out.close();
            }
        } catch (IOException err) {
            throw rethrow(err);
        }
    }

    //
    // gzip compress
    //

    public static byte[] gzipCompress(String input) {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        final byte[] inBytes;
        try {
            inBytes = input.getBytes(strings[2]);
            // toByteArray is read only after gzip.close(), which writes the gzip trailer. Reading
            // it earlier would give a truncated stream.
            GZIPOutputStream gzip = new GZIPOutputStream(outstream);

            try {
                gzip.write(inBytes);
            } finally {
                gzip.close();
                outstream.close();
            }
        } catch (IOException err) {
            throw rethrow(err);
        }

        return outstream.toByteArray();
    }

    //
    // gzip decompress
    //

    public static String gzipDecompress(byte[] input) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(input));

        return new String(readAll(gzip), strings[8]);
    }

    //
    // bytes to formatted string
    //

    public static String formatBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(strings[1], b));
        }
        return builder.toString();
    }

    //
    // public-key encryption
    //

    public static String encrypt(String data) {
        try {
            KeyFactory factory = KeyFactory.getInstance(strings[9]);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
            PublicKey publicKey = factory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(strings[10]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return StringCodec.encode(runCipherBlocks(data.getBytes(strings[11]), Cipher.ENCRYPT_MODE, cipher));
        } catch (GeneralSecurityException err) {
            Logger.e(logTag, strings[13], err);
        } catch (UnsupportedEncodingException err) {
            Logger.e(logTag, strings[12], err);
        }

        return "";
    }

    /**
     * Splits data into blocks of 100 bytes when encrypting and 128 when decrypting, runs doFinal
     * on each, and joins the outputs in order. For 250 bytes the blocks are 100, 100 and 50 bytes.
     * For 200 bytes the second block is flushed by the final doFinal after the loop.
     */
    private static byte[] runCipherBlocks(byte[] data, int op, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        boolean stop = BuildFlags.stopLoops;
        byte[] ret = new byte[0];

        int blocksize = op == Cipher.ENCRYPT_MODE ? 100 : 128;

        byte[] blk = new byte[blocksize];

        for (int i = 0;; ++i) {
            if (i >= data.length) {
                break;
            }
            // A full block is flushed when index i starts the next one. The new buffer is sized to
            // the remaining bytes, so the last block carries no trailing zero padding.
            if ((i > 0) && (i % blocksize == 0)) {
                ret = concatBytes(ret, cipher.doFinal(blk));
                int maxlen = (i + blocksize > data.length) ? data.length - i : blocksize;
                blk = new byte[maxlen];
            }
            blk[i % blocksize] = data[i];
            if (stop) {
                break;
            }
        }
        // Always runs once more for the last partly or fully filled block. With empty data this
        // encrypts the initial zero-filled block.
        ret = concatBytes(ret, cipher.doFinal(blk));
        return ret;
    }

    private static byte[] concatBytes(byte[] dst, byte[] a) {
        // Returns a new array holding dst followed by a, and neither input is changed.
        byte[] ret = new byte[dst.length + a.length];
        System.arraycopy(dst, 0, ret, 0, dst.length);
        System.arraycopy(a, 0, ret, dst.length, a.length);
        return ret;
    }

    //
    // Digest
    //

    public static String digestOfSets(List<String> dev, List<String> prod, List<String> smv8, List<String> remote) {
        try {
            // The TreeSet sorts and removes duplicates across all lists, and null lists are
            // skipped.
            SortedSet<String> set = new TreeSet<>();
            if (dev != null) {
                set.addAll(dev);
            }
            if (prod != null) {
                set.addAll(prod);
            }

            if (smv8 != null) {
                set.addAll(smv8);
            }
            if (remote != null) {
                set.addAll(remote);
            }

            MessageDigest md = MessageDigest.getInstance(strings[6]);
            for (String key : set) {
                // Two zero bytes go before each key, so keys such as "ab" then "c" and "a" then
                // "bc" hash differently.
                md.update((byte) 0);
                md.update((byte) 0);
                md.update(key.getBytes(strings[3]));
            }
            return formatBytes(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.log(logTag, strings[5], e);
        } catch (UnsupportedEncodingException e) {
            Logger.log(logTag, strings[4], e);
        }
        return "";
    }

    /**
     * Turns whole-valued Double or Float into Long, so 3.0 and 3 both give the text "3" for
     * checksums, while 3.5 stays a Double.
     */
    private static Object normalizeNumber(Object value) {
        double d;
        float f;

        if (value instanceof Double && (d = (Double) value) == (long) d) {
            value = (long) d;
        }

        if (value instanceof Float && (f = (Float) value) == (long) f) {
            value = (long) f;
        }
        return value;
    }

    /**
     * Custom hash function that is resistant to re-ordering collections.
     */
    @SuppressWarnings("unchecked")
    public static long checksumValue(Object value)
    {
        // Collections are combined with xor, so the result does not depend on element order.

        // NOTE: This isn't a perfect hash function, because we lose type information.

        boolean stop = BuildFlags.stopLoops;
        Adler32 checksummer = new Adler32();

        // Element checksums are XORed, so two equal elements cancel each other out. The total is
        // then fed to Adler32 as 8 bytes.
        if (value instanceof Collection)
        {
            Collection col = (Collection)value;
            long total = 0;
            for (Object sub: col)
            {
                total ^= checksumValue(sub);
                if (stop) {
                    break;
                }
            }
            updateChecksumWithLong(checksummer, total);
            if (!stop) {
                return checksummer.getValue();
            }
        }

        if (value instanceof Map)
        {
            Map<?, ?> map = (Map<?, ?>)value;
            updateChecksumWithLong(checksummer, checksumMap(map));
            if (!stop) {
                return checksummer.getValue();
            }
        }

        // null is checksummed as the bytes of the strings[0] marker. Other values use toString in
        // the platform default charset.
        if (value == null) {
            checksummer.update(strings[0].getBytes());
            if (stop) {
                checksummer.update(normalizeNumber(value).toString().getBytes());
            }
        } else {
            checksummer.update(normalizeNumber(value).toString().getBytes());
        }

        return checksummer.getValue();
    }

    /**
     * Each entry's key checksum and value checksum are fed in that order into a freshly reset
     * Adler32. The entry results are then XORed, so swapping a key with its value changes the
     * result but entry order does not. An empty map gives 0.
     */
    public static long checksumMap(Map<?, ?> map) {
        boolean stop = BuildFlags.stopLoops;
        long total = 0;
        Adler32 checksummer = new Adler32();
        for (Map.Entry<?, ?> entry: map.entrySet()) {
            updateChecksumWithLong(checksummer, checksumValue(entry.getKey()));
            updateChecksumWithLong(checksummer, checksumValue(entry.getValue()));
            total ^= checksummer.getValue();
            checksummer.reset();
            if (stop) {
                break;
            }
        }
        return total;
    }

    public static void updateChecksumWithLong(Checksum checksummer, long value)
    {
        // ByteBuffer writes big-endian by default, so the 8 bytes are always in the same order
        // across platforms.
        byte[] bytes = ByteBuffer.allocate(Long.BYTES).putLong(value).array();
        checksummer.update(bytes, 0, bytes.length);
    }

    /**
     * Does nothing until ApptimizeConfig.ready. It then test-serializes into a discarded buffer
     * and only logs a failure, such as a NotSerializableException, without throwing it.
     */
    public static void checkSerializable(Object value)
    {
        if (!ApptimizeConfig.ready) {
            return;
        }

        try {
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(value);
        } catch (IOException e) {
            Logger.log(logTag, strings[7], e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
