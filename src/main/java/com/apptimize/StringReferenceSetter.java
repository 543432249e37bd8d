/*
 * Wraps a shared AtomicReference so a caller can publish a string into it through set.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringReferenceSetter {
    final AtomicReference<String> reference;

    StringReferenceSetter(AtomicReference<String> reference) {
        this.reference = reference;
    }

    void set(String value) {
        reference.set(value);
    }
}
