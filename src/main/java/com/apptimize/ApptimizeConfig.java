/*
 * Keeps process-wide, mutable static SDK state: status flags, connection settings, an optional
 * custom HTTP transport and a parsed public key. A static initializer builds the STRINGS table
 * once at class load, and loadPublicKey reads from it for its log messages and for the key
 * algorithm name. initCustomTransport lazily creates the shared transport under the class lock.
 * loadPublicKey parses X.509-encoded bytes into publicKey and logs instead of throwing when the
 * key spec or the algorithm is rejected.
 */
package com.apptimize;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Holds global flags and the public key.
 */
public class ApptimizeConfig {

    public static final String TAG =  ApptimizeConfig.class.getSimpleName();

    /**
     * Filled once in the static block. Index 0 is logged before the key is loaded, 1 and 2 are
     * logged for the two caught exceptions, and 3 is the algorithm name given to KeyFactory.
     */
    private static final String[] STRINGS;

    static {
        // Four entries; their positions must match the STRINGS indices used in loadPublicKey.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // XOR each character with a five-step rotating key
            if (chars.length > 0) do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 15;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 116;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            // Interning makes each decoded entry the JVM's canonical instance of that string.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public static boolean verbose = false;
    public static boolean initialized = false;
    public static boolean enabled = false;
    public static boolean paused = false;

    public static boolean connected = false;

    public static boolean disabled = false;

    public static boolean loggingEnabled = false;

    public static boolean ready = false;

    public static boolean synced = false;

    public static boolean offline = false;

    public static boolean trackingEnabled = false;

    public static String sdkVersion = null;

    public static String appKey = null;

    public static String endpoint = null;

    public static boolean sent = false;

    public static boolean active = false;

    public static PublicKey publicKey = null;

    public static String pairingServerUrl = null;

    public static HttpTransport customTransport = null;

    public static boolean customTransportEnabled = false;

    public static boolean developerModeDisabled = false;

    /**
     * Synchronized so that two threads racing on first use cannot both create a transport; later
     * calls keep the existing one.
     */
    public static synchronized void initCustomTransport() {
        if (customTransport == null) {
            customTransport = new HttpTransport();
        }
    }

    /**
     * Neither caught exception propagates, so a failed load leaves publicKey unchanged, which is
     * null if no earlier load succeeded.
     */
    public static void loadPublicKey() {
        try {
            Logger.log(TAG, STRINGS[0]);
            byte[] keyBytes = {}; // X.509-encoded public key bytes
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            // An algorithm name the platform does not know raises NoSuchAlgorithmException, which
            // is handled below with STRINGS[2].
            KeyFactory keyFactory = KeyFactory.getInstance(STRINGS[3]);
            publicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (InvalidKeySpecException e) {
            Logger.logError(TAG, STRINGS[1], e);
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(TAG, STRINGS[2], e);
        }
    }

}
