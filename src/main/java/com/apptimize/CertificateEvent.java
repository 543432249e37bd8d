/*
 * Map filled from an X.509 certificate's subject name, issuer name and decimal serial number,
 * stored under the keys in the static keys array.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

class CertificateEvent extends HashMap<String, Object> {
    private static final String[] keys = {"", "", ""};

    CertificateEvent(X509Certificate certificate) {
        put(keys[0], certificate.getSubjectX500Principal().getName());
        put(keys[1], certificate.getIssuerX500Principal().getName());
        put(keys[2], certificate.getSerialNumber().toString());
    }
}
